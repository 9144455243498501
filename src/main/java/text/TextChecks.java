package text;

/**
 * Checks on text.
 */
public class TextChecks {
	/**
	 * True for null, empty or whitespace-only text.
	 */
	public static boolean isBlank(String text) {
		// trim drops only chars up to U+0020, so a no-break space counts as text.
		return text == null || text.trim().isEmpty();
	}
}
