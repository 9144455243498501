package textstyles;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The text styles known to the app, in the order they were registered.
 */
public class TextStyleList extends ArrayList {

  /**
   * Exact, case-sensitive match. The first style with the name wins.
   */
  public TextStyle findStyle(String name) {
    Iterator i = this.iterator();
    while (i.hasNext()) {
      TextStyle style = (TextStyle)i.next();
      if (style.getName().equals(name)) return style;
    }
    return null;
  }

  public boolean hasStyle(String name) {
    return this.findStyle(name) != null;
  }

  /**
   * Appends a new style, so its index is the size of the list less one.
   */
  public TextStyle addStyle(String name) {
    // No check for a taken name, so a second style of that name is never found by findStyle.
    TextStyle style = new TextStyle(name);
    this.add(style);
    return style;
  }

}
