package tags;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The tags a plan file may use: \day, \ref, \notes, \id, \title, \descr, \img, and \rem for a
 * comment. Names match in any case, as the loader's do.
 */
public class TagRegistry {
	/**
	 * Keys are lower-case names without the backslash, e.g. "day".
	 */
	private final Map tags = new HashMap();

	public TagRegistry() {
		for (String name : new String[] {"day", "ref", "notes", "id", "title", "descr", "img"}) {
			tags.put(name, new Tag(EnumSet.noneOf(TagType.class)));
		}
		tags.put("rem", new Tag(EnumSet.of(TagType.COMMENT)));
	}

	/**
	 * Null for a tag a plan file may not use.
	 */
	public Tag getTag(String name) {
		// Locale.ROOT lowers the same under any default locale, so "ID" finds "id" even under
		// Turkish. A null name throws.
		return (Tag) tags.get(name.toLowerCase(Locale.ROOT));
	}
}
