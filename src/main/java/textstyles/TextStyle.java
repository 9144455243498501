package textstyles;

import java.util.HashMap;
import java.util.Map;

/**
 * A named text style of the collections, with its colour in each colour theme.
 */
public class TextStyle {

  private final String name;
  /**
   * Colour by theme name. getValue gives null for a theme without an entry, and setValue replaces
   * an earlier value.
   */
  private final Map values = new HashMap();

  public TextStyle(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public String getValue(String themeName) {
    return (String)this.values.get(themeName);
  }

  public void setValue(String themeName, String value) {
    this.values.put(themeName, value);
  }

}
