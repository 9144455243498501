package styles;

import java.util.ArrayList;

/**
 * The styles of the app definition, in definition order.
 */
public class StyleList extends ArrayList {
	/**
	 * Null when no style has the selector.
	 */
	public StyleRule findStyle(String selector) {
		for (Object o : this) {
			StyleRule rule = (StyleRule) o;
			// The first rule whose selector is exactly the text given wins.
			if (rule.getSelector().equals(selector)) {
				return rule;
			}
		}
		return null;
	}
}
