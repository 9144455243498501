package app.widgets;

import org.sil.app.android.scripture.components.UsfmEditor;

/**
 * Keeps the book editor's view in step with its text: the markers stay coloured while the text is
 * edited, and it tells whether the text changed since it was loaded.
 */
public class EditorHelper {
    private final UsfmEditor editor;
    private boolean changed = false;

    public EditorHelper(UsfmEditor editor) {
        this.editor = editor;
    }

    /**
     * After a new text is loaded, editing starts at its beginning, with nothing changed yet.
     */
    public void update() {
        // The caret and scroll go to the top, so a new text does not open at the old text's
        // position.
        editor.setSelection(0);
        editor.scrollTo(0, 0);
        changed = false;
    }

    /**
     * The text was edited: a marker typed or removed takes or loses its colour.
     */
    public void markChanged() {
        // Stays true until update() is called for another text.
        changed = true;
        editor.refreshFormatting();
    }

    public boolean isChanged() {
        return changed;
    }
}
