package config;

import java.util.EnumMap;
import java.util.Map;

import layout.PaneMode;

/**
 * The collection selection of each pane mode; a mode starts with an empty one.
 */
public class BookSelections {

  private final Map selections = new EnumMap(PaneMode.class);

  public BookSelection getSelection(PaneMode mode) {
    BookSelection selection = (BookSelection)this.selections.get(mode);
    // Made on first request and kept, so later calls return the same selection; a null mode throws
    // on put.
    if (selection == null) {
      selection = new BookSelection(mode);
      this.selections.put(mode, selection);
    }
    return selection;
  }

}
