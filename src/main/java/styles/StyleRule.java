package styles;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import colors.ColorScheme;
import config.DisplayMode;

/**
 * A style of the app definition: a selector and its declarations. Selectors that start with
 * "ui." style the app's own views, not the page.
 */
public class StyleRule extends Style {
	private final String selector;

	public StyleRule(String selector, String declarations) {
		super(declarations);
		this.selector = selector;
	}

	public String getSelector() {
		return this.selector;
	}

	/**
	 * The rule as CSS, with theme colour names resolved for the current theme; a colour name that
	 * the theme lacks gives backColor. With images hidden, a rule for images hides them.
	 */
	public String toCss(ColorScheme colors, String backColor, LineMode lineMode, DisplayMode displayMode) {
		boolean multiLine = lineMode == LineMode.MULTI_LINE;
		Map declarations = getPropertyMap();
		// Any selector that contains "img" counts, even as part of a longer name. Only the
		// declarations are swapped, so the selector still picks the same elements and gives them
		// display: none.
		if (displayMode == DisplayMode.HIDDEN && selector.contains("img")) {
			declarations = Collections.singletonMap("display", "none");
		}

		StringBuilder sb = new StringBuilder(selector).append(" {");
		for (Iterator i = declarations.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			// Multi-line puts each declaration on its own line, indented four spaces. Single-line
			// gives e.g. "p { a: b; c: d; }".
			sb.append(multiLine ? "\n    " : " ").append(e.getKey()).append(": ");
			// Values must be Strings, else the cast throws.
			sb.append(colors.resolve((String) e.getValue(), backColor)).append(";");
		}
		return sb.append(multiLine ? "\n}" : " }").toString();
	}
}
