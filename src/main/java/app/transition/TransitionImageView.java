package app.transition;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

/**
 * An image that pans and zooms: each frame draws the drawable so that the current rect of the
 * transition fills the view. The generator supplies the transitions; when one ends the listener is
 * told and, unless the view is paused by then, the next one starts.
 */
public class TransitionImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private TransitionGenerator generator = null;
    private TransitionListener listener = null;
    private Transition transition = null;
    private long elapsed = 0L;
    private long lastFrameTime = 0L;
    private boolean paused = false;

    public TransitionImageView(Context context) {
        super(context);
        // The drawable is placed by the image matrix alone
        setScaleType(ScaleType.MATRIX);
    }

    public void setTransitionGenerator(TransitionGenerator generator) {
        this.generator = generator;
    }

    public void setTransitionListener(TransitionListener listener) {
        this.listener = listener;
    }

    /**
     * Stops the movement where it is; the time paused does not count.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        // Restarting the frame clock keeps the paused time out of elapsed; otherwise the first
        // frame after a resume would jump ahead.
        lastFrameTime = SystemClock.uptimeMillis();
        invalidate();
    }

    /**
     * Drops the current transition: a paused view shows the initial rect again, a running one
     * starts a new transition.
     */
    public void restart() {
        transition = null;
        elapsed = 0L;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Nothing moves until the drawable and the view both have a size; otherwise the rects
        // would be empty.
        if (generator != null && drawable != null && drawable.getIntrinsicWidth() > 0
                && drawable.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            RectF drawableRect = new RectF(0.0F, 0.0F, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF viewRect = new RectF(0.0F, 0.0F, getWidth(), getHeight());
            long now = SystemClock.uptimeMillis();
            if (!paused) {
                // A running view starts a transition when it has none or the last one has ended
                if (transition == null || elapsed >= transition.getDuration()) {
                    // The new transition starts at zero on this same frame, so its first rect is
                    // drawn at once.
                    transition = generator.generateNextTransition(drawableRect, viewRect);
                    elapsed = 0L;
                    if (listener != null) {
                        listener.onTransitionStart(transition);
                    }
                } else {
                    // Clamped so the last frame shows the end rect exactly. Example: 980 elapsed,
                    // 40 ms later, 1000 duration gives 1000.
                    elapsed = Math.min(elapsed + now - lastFrameTime, transition.getDuration());
                }
            }
            lastFrameTime = now;
            // Before the first transition, and after a restart while paused, the generator's
            // initial rect is shown.
            RectF rect = transition != null ? transition.getRectAt(elapsed) : generator.getInitialRect(drawableRect, viewRect);
            if (rect != null) {
                // Scales and moves the rect onto the whole view
                matrix.setRectToRect(rect, viewRect, Matrix.ScaleToFit.FILL);
                setImageMatrix(matrix);
            }
            if (!paused) {
                // The end is told on the frame that reaches the duration; the next running frame
                // starts a new transition.
                if (elapsed >= transition.getDuration() && listener != null) {
                    listener.onTransitionEnd(transition);
                }
                // The listener may have paused the view; a running view draws the next frame
                if (!paused) {
                    invalidate();
                }
            }
        }
        // ImageView draws the drawable through the image matrix set above.
        super.onDraw(canvas);
    }

    /**
     * Told when each transition starts and ends.
     */
    public interface TransitionListener {
        void onTransitionStart(Transition transition);

        void onTransitionEnd(Transition transition);
    }
}
