package config;

/**
 * Whether images or videos show in the text; the value is what the settings store.
 */
public enum DisplayMode {
  /**
   * getValue gives these lowercase strings, not the constant names.
   */
  NORMAL("normal"),
  HIDDEN("hidden");

  private final String value;

  private DisplayMode(String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }

}
