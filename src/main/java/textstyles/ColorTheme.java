package textstyles;

/**
 * A colour theme of the app ("Normal", "Sepia", "Dark"), as the app definition names it.
 */
public class ColorTheme {

  /**
   * Spelled as the app definition gives it, e.g. "Sepia".
   */
  private final String name;

  public ColorTheme(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

}
