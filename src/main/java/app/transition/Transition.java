package app.transition;

import android.graphics.RectF;
import android.view.animation.Interpolator;

/**
 * One pan and zoom of an image: the part of the drawable shown moves from the start rect to the end
 * rect over the duration, paced by the interpolator.
 */
public class Transition {
    private final RectF start;
    private final RectF end;
    private final long duration;
    private final Interpolator interpolator;

    public Transition(RectF start, RectF end, long duration, Interpolator interpolator) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * The rect shown after the elapsed time, which holds at the end rect once the duration has
     * passed; null for a transition without rects.
     */
    public RectF getRectAt(long elapsed) {
        if (start == null || end == null) {
            return null;
        }
        // Once the duration has passed the share is exactly 1, whatever the interpolator gives, so
        // a zero duration never divides. Example: 500 of 1000 ms, linear, gives 0.5, halfway.
        float share = elapsed >= duration ? 1.0F : interpolator.getInterpolation((float) elapsed / duration);
        // Each edge moves on its own, so the shape can change along the way.
        return new RectF(start.left + share * (end.left - start.left),
                start.top + share * (end.top - start.top),
                start.right + share * (end.right - start.right),
                start.bottom + share * (end.bottom - start.bottom));
    }
}
