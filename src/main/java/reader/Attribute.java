package reader;

/**
 * A tagged value of a plan item; untagged lines that follow it extend its value.
 */
public class Attribute {
	private final String type;
	private String value;

	public Attribute(String type, String value) {
		this.type = type;
		this.value = value;
	}

	public void appendLine(String line) {
		// Each line adds "\n" and the line: "a", then "b", gives "a\nb".
		value = value + "\n" + line;
	}
}
