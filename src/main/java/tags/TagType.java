package tags;

/**
 * What a tag of a plan file is for, where the loader treats it apart.
 */
public enum TagType {
	// the tag's line is a remark of the file's author, not part of the plan
	COMMENT
}
