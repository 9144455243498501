package styles;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * CSS declarations, in the order given: "color: TextColor; font-size: 18px". A value may name a
 * theme colour.
 */
public class Style {
	private final Map properties = new LinkedHashMap();

	public Style(String declarations) {
		// "a: 1;; b: 2" gives two properties: empty pieces and pieces with nothing before the
		// colon are dropped. Only the first colon splits, so "background: url(x:y)" keeps
		// "url(x:y)".
		for (String declaration : declarations.split(";")) {
			int colon = declaration.indexOf(':');
			if (colon > 0) {
				setProperty(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
			}
		}
	}

	public void setProperty(String name, String value) {
		// A repeated name replaces the value but keeps its first position.
		properties.put(name, value);
	}

	public String getProperty(String name) {
		return (String) properties.get(name);
	}

	public boolean hasProperty(String name) {
		return properties.containsKey(name);
	}

	protected Map getPropertyMap() {
		// The live map, so changes to it change this style.
		return properties;
	}

	/**
	 * The declarations as CSS text, "" when there are none.
	 */
	public String getProperties() {
		StringBuilder sb = new StringBuilder();
		for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			// The last declaration ends in ";" with no space: "a: 1; b: 2;".
			sb.append(e.getKey()).append(": ").append(e.getValue()).append(i.hasNext() ? "; " : ";");
		}
		return sb.toString();
	}
}
