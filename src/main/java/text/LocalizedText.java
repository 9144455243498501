package text;

import java.util.HashMap;
import java.util.Map;

/**
 * A text in one or more languages, keyed by language id.
 */
public class LocalizedText {
	public static final String DEFAULT_LANGUAGE = "default";

	/**
	 * A language with no entry falls back to the DEFAULT_LANGUAGE entry.
	 */
	private final Map texts = new HashMap();

	public boolean hasText() {
		return !texts.isEmpty();
	}

	public void setText(String language, String text) {
		texts.put(language, text);
	}

	/**
	 * Falls back to the default language's text, then to null.
	 */
	public String getText(String language) {
		String text = (String) texts.get(language);
		// A null stored for a language falls back to the default as well.
		return text != null ? text : (String) texts.get(DEFAULT_LANGUAGE);
	}
}
