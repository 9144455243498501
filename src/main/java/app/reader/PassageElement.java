package app.reader;

/**
 * One marker of a chapter with its text, e.g. a verse or a paragraph.
 */
public abstract class PassageElement {

  public abstract String getTag();

  /**
   * The marker's argument and text, e.g. "3 In the beginning" for a verse.
   */
  public abstract String getContent();

  /**
   * True for the numbering milestones: chapter and verse.
   */
  public boolean isMarker() {
    // Only "c" and "v" count; paragraph and heading markers give false.
    return this.getTag().equals("c") || this.getTag().equals("v");
  }

}
