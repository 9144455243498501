package model;

import java.util.HashMap;

/**
 * Named text values, such as a collection's copyright lines.
 */
public class PropertySet extends HashMap {

  /**
   * Null when the name has no value.
   */
  public String getValue(String name) {
    return (String)this.get(name);
  }

}
