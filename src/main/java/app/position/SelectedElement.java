package app.position;

/**
 * An element of the page (a verse) that the reader has selected.
 */
public class SelectedElement {
    /**
     * The page's id of the element; SelectionSet compares it with equals.
     */
    private final String id;

    public SelectedElement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
