package html;

import config.DisplayMode;
import styles.Style;

/**
 * Builds an HTML page line by line: the document's frame, the body's basic styles, and the divs,
 * text blocks and buttons of the body. The open and close methods of the frame append their tag;
 * the div methods return theirs for the caller to add.
 */
public class HtmlBuilder {
	/**
	 * One buffer serves the whole page. reset() empties it so the builder can build another page.
	 */
	private final StringBuilder builder = new StringBuilder();
	/**
	 * Pages are app pages unless a subclass sets HTML. getStyleOptions reads this to decide on
	 * text selection.
	 */
	protected OutputFormat format = OutputFormat.APP;
	// the body's own declarations, written after the base style and the page layout
	protected Style pageStyle = new Style("overflow-wrap: break-word");

	protected StringBuilder getBuilder() {
		return builder;
	}

	protected OutputFormat getFormat() {
		return format;
	}

	/**
	 * An app page is tapped, not selected: its text can't be selected. A static page keeps the
	 * browser's ways.
	 */
	protected Style getStyleOptions() {
		return new Style(format == OutputFormat.APP ? "-webkit-user-select: none; user-select: none" : "");
	}

	/**
	 * The pages show their images.
	 */
	protected DisplayMode getDisplayMode() {
		return DisplayMode.NORMAL;
	}

	/**
	 * Writes the body's basic rule from the style options, the page layout and the page style, a
	 * later declaration of a property winning. The base style is the body's configured style: the
	 * configured styles written after this rule give it, with its theme colours, and it wins.
	 */
	protected void writeBasicStyles(Style baseStyle, Style styleOptions, Style layoutOptions, Style pageStyle) {
		// Each getProperties text ends in ";", so the three can be joined with no separator.
		// Parsing the result again merges them. A repeated property keeps its first place and its
		// last value: "a: 1;" + "a: 2;" gives "a: 2;".
		Style basic = new Style(styleOptions.getProperties() + layoutOptions.getProperties() + pageStyle.getProperties());
		addLine("body { " + basic.getProperties() + " }");
	}

	protected void reset() {
		builder.setLength(0);
	}

	protected String getHtml() {
		return builder.toString();
	}

	protected void addLine(String line) {
		// Every line ends in "\n", so getHtml's text ends with one too.
		builder.append(line).append("\n");
	}

	protected void writeDocType() {
		addLine("<!DOCTYPE html>");
	}

	protected void openHtml() {
		addLine("<html>");
	}

	protected void closeHtml() {
		addLine("</html>");
	}

	/**
	 * The head declares the page's encoding and fits it to the device's width.
	 */
	protected void openHead() {
		addLine("<head>");
		addLine("<meta charset=\"utf-8\" />");
		addLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />");
	}

	protected void closeHead() {
		addLine("</head>");
	}

	protected void openBody(String cssClass) {
		addLine("<body class=\"" + cssClass + "\">");
	}

	protected void closeBody() {
		addLine("</body>");
	}

	protected String openDiv(String cssClass) {
		return "<div class=\"" + cssClass + "\">";
	}

	protected String openDivWithId(String cssClass, String id) {
		return "<div class=\"" + cssClass + "\" id=\"" + id + "\">";
	}

	protected String closeDiv() {
		return "</div>";
	}

	protected String makeDiv(String cssClass, String content) {
		return openDiv(cssClass) + content + closeDiv();
	}

	/**
	 * A paragraph of text.
	 */
	protected String makeTextBlock(String cssClass, String text) {
		return "<p class=\"" + cssClass + "\">" + text + "</p>";
	}

	/**
	 * The page's script follows the button's id as a link when it is tapped.
	 */
	protected String makeButton(String cssClass, String id, String label) {
		return "<button class=\"" + cssClass + "\" id=\"" + id + "\">" + label + "</button>";
	}
}
