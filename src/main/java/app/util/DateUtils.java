package app.util;

import java.util.Date;

/**
 * The time stamps given to new bookmarks and highlights.
 */
public class DateUtils {
    public static Date now() {
        // Each call gives a new Date of the device clock's current time.
        return new Date();
    }
}
