package model;

import java.util.ArrayList;

/**
 * The titles of a collection, the first being the default one.
 */
public class TitleList extends ArrayList {

  /**
   * "" when there is no title.
   */
  public String getDefaultText() {
    // An empty list gives "" rather than null.
    return this.isEmpty() ? "" : ((Title)this.get(0)).getText();
  }

}
