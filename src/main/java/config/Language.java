package config;

/**
 * The app's language: its locale code ("en") and the id that localized texts are keyed by.
 */
public class Language {

  private final String code;
  private final String id;

  /**
   * Both are kept as given; reset starts the settings with ("en", "en").
   */
  public Language(String code, String id) {
    this.code = code;
    this.id = id;
  }

  public String getCode() {
    return this.code;
  }

  public String getId() {
    return this.id;
  }

}
