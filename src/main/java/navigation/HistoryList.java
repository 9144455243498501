package navigation;

import java.util.ArrayList;

/**
 * The places the reader has visited, oldest first.
 */
public class HistoryList extends ArrayList {

  /**
   * Oldest first, so the last entry is the latest place.
   */
  public boolean hasItems() {
    return !this.isEmpty();
  }

}
