package model;

/**
 * The config keys of the app definition at one level: the app, a collection or a book.
 */
public class Config extends PropertySet {

  public String getString(String key) {
    return this.getValue(key);
  }

  public String getStringOrDefault(String key, String defaultValue) {
    // A key present with a null value gives null, not the default.
    return this.hasKey(key) ? this.getString(key) : defaultValue;
  }

  public boolean hasKey(String key) {
    return this.containsKey(key);
  }

  public boolean getBoolean(String key) {
    return this.getBoolean(key, false);
  }

  public int getInt(String key) {
    return this.getInt(key, 0);
  }

  /**
   * The default when the key is missing or not a number.
   */
  public int getInt(String key, int defaultValue) {
    String value = this.getString(key);
    try {
      // Spaces around the number are trimmed, so " 42 " gives 42. "4.5" or "" gives the default.
      return value != null ? Integer.parseInt(value.trim()) : defaultValue;
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public VerseTracking getVerseTracking() {
    // Only the exact value "incremental" turns it on. A missing key gives all-at-once tracking.
    return new VerseTracking("incremental".equals(this.getString("verse-tracking")));
  }

}
