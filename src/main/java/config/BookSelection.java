package config;

import layout.PaneMode;

/**
 * The collections shown in the panes of one pane mode.
 */
public class BookSelection {

  private final PaneMode paneMode;
  /**
   * The entries are changed in place through getEntries; the pane mode never changes.
   */
  private final BookSelectionEntries entries = new BookSelectionEntries();

  public BookSelection(PaneMode paneMode) {
    this.paneMode = paneMode;
  }

  public PaneMode getPaneMode() {
    return this.paneMode;
  }

  public BookSelectionEntries getEntries() {
    return this.entries;
  }

}
