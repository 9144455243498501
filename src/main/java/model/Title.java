package model;

/**
 * A title of a collection.
 */
public class Title {

  private final String text;

  public Title(String text) {
    this.text = text;
  }

  public String getText() {
    // getDefaultText passes this on as it stands, null included.
    return this.text;
  }

}
