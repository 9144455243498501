package utils;

/**
 * Text helpers of the plan side.
 */
public class TextUtils {
	public static boolean isNotEmpty(String text) {
		return text != null && !text.isEmpty();
	}

	public static String removeByteOrderMark(String text) {
		// Drops only one leading U+FEFF.
		return text.startsWith("\uFEFF") ? text.substring(1) : text;
	}

	/**
	 * -1 for text that is not a number.
	 */
	public static int toInt(String text) {
		try {
			// trim lets " 12 " parse. The text "-1" also gives -1, like a non-number. Null throws,
			// as trim runs outside the catch.
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static String capitalize(String text) {
		return isNotEmpty(text) ? text.substring(0, 1).toUpperCase() + text.substring(1) : text;
	}

	/**
	 * Turns a clicked URL into the page's action: "file:///android_asset/F-3", "about:blank#F-3"
	 * and "F-3" all give "F-3". Web, mail and phone links stay as they are.
	 */
	public static String normalizeLink(String url) {
		// (?i) keeps "HTTPS:" and "Mailto:" as they are too.
		if (url.matches("(?i)(https?|mailto|tel):.*")) {
			return url;
		}
		// the action follows the fragment mark, or else the last slash
		int hash = url.lastIndexOf('#');
		// With no '#' and no '/', lastIndexOf gives -1 and the whole URL is the action.
		return url.substring(hash >= 0 ? hash + 1 : url.lastIndexOf('/') + 1);
	}
}
