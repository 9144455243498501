package tags;

import java.util.EnumSet;

/**
 * A tag that a plan file may use, with its types.
 */
public class Tag {
	/**
	 * Read through Tags.getTypes. It is empty for a tag with no special use.
	 */
	final EnumSet types;

	public Tag(EnumSet types) {
		this.types = types;
	}
}
