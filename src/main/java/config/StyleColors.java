package config;

import colors.ColorScheme;

/**
 * The colours given to the collections' text styles: the style at index i takes the theme colour
 * "TextStyle<i+1>".
 */
public class StyleColors {

  /**
   * Null when the theme has no colour for that index.
   */
  public static String getColorValue(ColorScheme scheme, String themeName, int index) {
    // Names count from 1: index 0 reads "TextStyle1", index 2 reads "TextStyle3".
    return scheme.getValue("TextStyle" + (index + 1), themeName);
  }

}
