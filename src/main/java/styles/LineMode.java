package styles;

/**
 * How CSS is written: one declaration a line, or a whole rule on one line.
 */
public enum LineMode {
	MULTI_LINE,
	SINGLE_LINE
}
