package util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers of the container.
 */
public class StringHelper {

  /**
   * Without UNICODE_CHARACTER_CLASS, \d is only 0-9, so other scripts' digits and signs split
   * runs.
   */
  private static final Pattern NUMBER = Pattern.compile("\\d+");

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static boolean isNotEmpty(String s) {
    return !isEmpty(s);
  }

  /**
   * The file extension without the dot, e.g. "webm" for "videos/a.webm"; "" when there is none.
   */
  public static String getExtension(String path) {
    int dot = path.lastIndexOf('.');
    // A dot before the last slash belongs to a folder: "v.1/readme" gives "", and "a." gives ""
    // too.
    return dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
  }

  /**
   * True when the text has no right-to-left letter (Hebrew, Arabic and the like).
   */
  public static boolean isLeftToRight(String s) {
    for (int i = 0; i < s.length(); i++) {
      // Checks UTF-16 chars one at a time, so a right-to-left letter outside the BMP is not seen.
      // Empty text gives true.
      byte d = Character.getDirectionality(s.charAt(i));
      if (d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) return false;
    }
    return true;
  }

  /**
   * The number with leading zeros up to the width, e.g. 3 and 2 give "03".
   */
  public static String padNumber(int n, int width) {
    // The sign counts in the width, e.g. -5 and 3 give "-05". A longer number is kept whole.
    return String.format("%0" + width + "d", n);
  }

  /**
   * The number at the given index among the runs of digits in the text, e.g. "3-4 text" and 0
   * give "3"; "0" when there is no such number.
   */
  public static String extractNumber(String s, int index) {
    Matcher matcher = NUMBER.matcher(s);
    // A negative index, or one past the last run, gives "0".
    for (int i = 0; matcher.find(); i++) {
      if (i == index) return matcher.group();
    }
    return "0";
  }

}
