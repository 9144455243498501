package app.widgets;

import org.sil.app.android.scripture.components.UsfmEditor;

/**
 * Keeps the book editor's view in step with the text loaded into it.
 */
public class EditorHelper {
    private final UsfmEditor editor;

    public EditorHelper(UsfmEditor editor) {
        this.editor = editor;
    }

    /**
     * After a new text is loaded, editing starts at its beginning.
     */
    public void update() {
        editor.setSelection(0);
        editor.scrollTo(0, 0);
    }
}
