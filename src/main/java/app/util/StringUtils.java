package app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for page element ids, link actions and the numbers the page script reports.
 */
public class StringUtils {
    // A run of digits; a minus sign counts only at the start of the text, so "G-1" holds 1
    private static final Pattern INTEGER = Pattern.compile("^-?\\d+|\\d+");

    public static boolean isBlank(String text) {
        // Text of only whitespace counts as blank, as null does.
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /**
     * A verse id begins with its verse number: "3", "3a", "3-4". Headings ("s1") and other
     * elements ("plan-progress") do not.
     */
    public static boolean isNumeric(String id) {
        // Null and empty ids give false.
        return id != null && !id.isEmpty() && Character.isDigit(id.charAt(0));
    }

    /**
     * The verse number at the start of a verse id: "3a" and "3-4" give "3".
     */
    public static String getVerseNumberPart(String id) {
        int end = 0;
        // An id that starts with a letter gives the empty string.
        while (end < id.length() && Character.isDigit(id.charAt(end))) {
            end++;
        }
        return id.substring(0, end);
    }

    /**
     * The first integer in the text, 0 when there is none: "12.7" gives 12, "G-1-5" gives 1.
     */
    public static int parseInt(String text) {
        Matcher matcher = INTEGER.matcher(text);
        // A number too large for an int makes Integer.parseInt throw NumberFormatException.
        return matcher.find() ? Integer.parseInt(matcher.group()) : 0;
    }

    /**
     * The last integer in the text, 0 when there is none: "G-1-5" gives 5.
     */
    public static int parseLastInt(String text) {
        Matcher matcher = INTEGER.matcher(text);
        String last = null;
        while (matcher.find()) {
            last = matcher.group();
        }
        // "-3 x" gives -3, but "x-3" gives 3, since a minus counts only at the start.
        return last != null ? Integer.parseInt(last) : 0;
    }

    /**
     * All the digits of the text read as one number, 0 when there are none: "ANSWER-3" gives 3.
     */
    public static int extractInt(String text) {
        // Scattered digits run together: "a1b2" gives 12; a run too long for an int throws
        // NumberFormatException.
        String digits = text.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public static String booleanToString(boolean value) {
        return value ? "true" : "false";
    }

    /**
     * The pieces of the text between the separators, empty ones included.
     */
    public static List split(String text, char separator) {
        // The limit -1 keeps trailing empty pieces: "a,,b," gives a, empty, b, empty. Quoting
        // makes a separator like '.' literal.
        return new ArrayList(Arrays.asList(text.split(Pattern.quote(String.valueOf(separator)), -1)));
    }
}
