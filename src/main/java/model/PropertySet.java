package model;

import java.util.HashMap;

/**
 * Named text values, such as a collection's copyright lines or what the program has done with a book.
 */
public class PropertySet extends HashMap {

  /**
   * Null when the name has no value.
   */
  public String getValue(String name) {
    return (String)this.get(name);
  }

  /**
   * True for the values "true" and "yes"; the default when the name has no value.
   */
  public boolean getBoolean(String name, boolean defaultValue) {
    String value = this.getValue(name);
    // Case-sensitive: "True" or "YES" give false, not the default.
    return value != null ? value.equals("true") || value.equals("yes") : defaultValue;
  }

  public void setBoolean(String name, boolean value) {
    // Stored as "true" or "false", which getBoolean reads back.
    this.put(name, Boolean.toString(value));
  }

}
