package config;

import java.util.ArrayList;

/**
 * The collections chosen for the panes of one pane mode, in pane order.
 */
public class BookSelectionEntries extends ArrayList {

  public void addBookId(String bookId) {
    // Appends, so the entry takes the next pane; repeats are kept.
    this.add(new BookSelectionEntry(bookId));
  }

}
