package config;

/**
 * A collection chosen for a pane, by id.
 */
public class BookSelectionEntry {

  private final String bookId;

  public BookSelectionEntry(String bookId) {
    // The id is kept as given, null included, and never changes.
    this.bookId = bookId;
  }

  public String getBookId() {
    return this.bookId;
  }

}
