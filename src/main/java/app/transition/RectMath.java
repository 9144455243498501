package app.transition;

import android.graphics.RectF;

/**
 * Rect measures for fitting one rect's shape into another.
 */
public class RectMath {
    /**
     * Width over height: above 1 for a wide rect, below 1 for a tall one.
     */
    public static float getRectRatio(RectF rect) {
        // A zero height gives infinity, or NaN when the width is zero too.
        return rect.width() / rect.height();
    }
}
