package app.widgets;

import android.content.Context;
import android.view.View;

import app.transition.TransitionImageView;

/**
 * The panning and zooming image above a chapter's text; a tap on it counts as a tap on the screen.
 */
public class AnimatedImageView extends TransitionImageView {
    public AnimatedImageView(Context context) {
        super(context);
    }

    public void setOnScreenTapListener(final OnScreenTapListener listener) {
        // Replaces any click listener set before; only single taps are passed on, never double
        // taps.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onScreenTap();
            }
        });
    }
}
