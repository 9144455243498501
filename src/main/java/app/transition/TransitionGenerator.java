package app.transition;

import android.graphics.RectF;

/**
 * Supplies the transitions of a TransitionImageView, in drawable coordinates.
 */
public interface TransitionGenerator {
    /**
     * Called whenever a running view has no transition or its last one has ended.
     */
    Transition generateNextTransition(RectF drawableRect, RectF viewRect);

    /**
     * The rect shown before the first transition starts.
     */
    RectF getInitialRect(RectF drawableRect, RectF viewRect);
}
