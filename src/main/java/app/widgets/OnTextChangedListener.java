package app.widgets;

/**
 * Told when the text in the book editor changes; the host activity implements it.
 */
public interface OnTextChangedListener {
    /**
     * Carries no arguments; the call says only that a change happened.
     */
    void onTextChanged();
}
