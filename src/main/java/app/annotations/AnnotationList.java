package app.annotations;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Annotations in the order they were made: those of a chapter, or those that a change added or
 * removed.
 */
public class AnnotationList extends ArrayList {

    /**
     * The bookmarks on the element, or null when it has none.
     */
    public AnnotationList getBookmarks(String elementId) {
        AnnotationList bookmarks = new AnnotationList();
        for (Object o : this) {
            Annotation annotation = (Annotation) o;
            if (annotation.getType() == AnnotationType.BOOKMARK && annotation.getElementId().equals(elementId)) {
                bookmarks.add(annotation);
            }
        }
        // This is null rather than an empty list, so callers must check for null.
        return bookmarks.isEmpty() ? null : bookmarks;
    }

    /**
     * Removes the annotations of the type on the element, and returns them.
     */
    public AnnotationList remove(AnnotationType type, String elementId) {
        AnnotationList removed = new AnnotationList();
        // Removing through the iterator avoids the ConcurrentModificationException that a remove
        // inside a for-each loop would throw.
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            Annotation annotation = (Annotation) iterator.next();
            if (annotation.getType() == type && annotation.getElementId().equals(elementId)) {
                iterator.remove();
                removed.add(annotation);
            }
        }
        // This is an empty list, never null, when nothing matched, unlike getBookmarks.
        return removed;
    }
}
