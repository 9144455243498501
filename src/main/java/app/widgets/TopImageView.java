package app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * The still image above a chapter's text; a tap on it counts as a tap on the screen.
 */
public class TopImageView extends ImageView {
    public TopImageView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public void setOnScreenTapListener(final OnScreenTapListener listener) {
        // Replaces any earlier click listener; double taps are not reported from here.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onScreenTap();
            }
        });
    }
}
