package app.util;

import android.graphics.Color;

import app.tools.GraphicsUtils;

/**
 * Turns a colour setting into the [red, green, blue] array that the page script's fade takes.
 */
public class ColorConverter {
    /**
     * "#ff8000" or "orange" gives "[255, 128, 0]". A colour that cannot be read gives white, the
     * page's default background.
     */
    public static String toJsArray(String color) {
        int value = GraphicsUtils.parseColor(color, Color.WHITE);
        // Alpha is dropped; only red, green and blue go into the array.
        return "[" + Color.red(value) + ", " + Color.green(value) + ", " + Color.blue(value) + "]";
    }
}
