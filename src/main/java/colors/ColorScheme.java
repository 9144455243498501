package colors;

import java.util.LinkedHashMap;
import java.util.Map;

import core.BaseSettings;

/**
 * The theme colours of the app definition: for each colour theme, colour names ("TextColor") and
 * their values. getColor reads the current theme of the settings.
 */
public class ColorScheme {
	private final Map themes = new LinkedHashMap();
	private final BaseSettings settings;

	public ColorScheme(BaseSettings settings) {
		this.settings = settings;
	}

	public void setValue(String themeName, String colorName, String value) {
		// A theme gets its colour map with its first colour, and themes keep the order they were
		// first named in.
		Map colors = (Map) themes.get(themeName);
		if (colors == null) {
			colors = new LinkedHashMap();
			themes.put(themeName, colors);
		}
		colors.put(colorName, value);
	}

	/**
	 * The theme names in definition order.
	 */
	public Iterable getThemeNames() {
		return themes.keySet();
	}

	/**
	 * Null when the theme has no such colour.
	 */
	public String getValue(String colorName, String themeName) {
		Map colors = (Map) themes.get(themeName);
		return colors != null ? (String) colors.get(colorName) : null;
	}

	public String getColor(String colorName, String defaultValue) {
		String value = getValue(colorName, settings.getThemeName());
		return value != null ? value : defaultValue;
	}

	/**
	 * A style value: a colour name that some theme defines gives its colour in the current theme
	 * (or the fallback); any other value is kept.
	 */
	public String resolve(String value, String fallback) {
		// A name that any theme defines counts as a colour but is read from the current theme
		// only, so a name the current theme lacks gives the fallback, not the name.
		for (Object colors : themes.values()) {
			if (((Map) colors).containsKey(value)) {
				return getColor(value, fallback);
			}
		}
		return value;
	}
}
