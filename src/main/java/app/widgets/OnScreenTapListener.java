package app.widgets;

/**
 * Told when the reader taps or double-taps the page or its image; the host activity implements it.
 */
public interface OnScreenTapListener {
    void onScreenTap();

    /**
     * The image views never call this; they pass single taps only.
     */
    void onScreenDoubleTap();
}
