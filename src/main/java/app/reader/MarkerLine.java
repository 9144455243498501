package app.reader;

/**
 * A USFM marker as read from a book: "\v 3 text" has the marker "v", the argument "3" and the
 * text "text". Inline markers (footnotes, cross-references, character styles) stay in the text.
 */
public class MarkerLine extends PassageElement {

  private final String marker;
  private final String argument;
  private final String text;

  public MarkerLine(String marker, String argument, String text) {
    this.marker = marker;
    this.argument = argument;
    this.text = text;
  }

  public String getMarker() {
    return this.marker;
  }

  public String getArgument() {
    return this.argument;
  }

  public String getText() {
    return this.text;
  }

  @Override
  public String getTag() {
    return this.marker;
  }

  @Override
  public String getContent() {
    // Without an argument the text stands alone; the trim drops the space left by an empty text,
    // so "\v 3" gives "3".
    return this.argument.isEmpty() ? this.text : (this.argument + " " + this.text).trim();
  }

}
