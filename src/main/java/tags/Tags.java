package tags;

import java.util.AbstractCollection;
import java.util.EnumSet;

/**
 * Questions about a tag that the registry gave, null when it knows none.
 */
public class Tags {
	public static boolean isUndefined(Tag tag) {
		return tag == null;
	}

	/**
	 * An undefined tag has no types.
	 */
	public static AbstractCollection getTypes(Tag tag) {
		// A defined tag's own set is returned, not a copy. An undefined tag gets a new empty set
		// each call.
		return tag != null ? tag.types : EnumSet.noneOf(TagType.class);
	}
}
