package app.widgets;

/**
 * Told when a pinch has changed the text size; the host activity implements it.
 */
public interface OnFontSizeChangedListener {
    /**
     * Carries no value; the call says only that the size changed.
     */
    void onFontSizeChanged();
}
