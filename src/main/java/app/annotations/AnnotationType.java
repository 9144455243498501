package app.annotations;

/**
 * What the reader has put on a verse: a bookmark, a highlight or a note.
 */
public enum AnnotationType {
    /**
     * prepare passes every value here to container.getAnnotations, so each type needs a list
     * there.
     */
    BOOKMARK, HIGHLIGHT, NOTE
}
