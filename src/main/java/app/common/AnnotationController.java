package app.common;

import app.AppComponent;
import app.annotations.Annotation;
import app.annotations.AnnotationList;
import app.reader.AppContainer;
import app.reader.Chapter;
import app.reader.Passage;
import app.reader.ProgressScope;

/**
 * Keeps the container's lists of highlights, bookmarks and notes in step with the annotations that
 * a chapter gains or loses. The collection, book and chapter that the callers name are those of
 * the annotations' references, which the annotations carry already; saving the lists is the
 * content manager's.
 */
public class AnnotationController {
    private final AppContainer container;

    /**
     * Nothing of the app's own services is needed to keep the lists.
     */
    public AnnotationController(AppComponent app, AppContainer container) {
        this.container = container;
    }

    public void addAnnotation(ProgressScope scope, Chapter book, Passage passage, Annotation annotation) {
        // Nothing checks for duplicates: the same instance added twice stands in the list twice.
        container.getAnnotations(annotation.getType()).add(annotation);
    }

    public void addAnnotations(ProgressScope scope, Chapter book, Passage passage, AnnotationList annotations) {
        for (Object o : annotations) {
            addAnnotation(scope, book, passage, (Annotation) o);
        }
    }

    public void removeAnnotations(ProgressScope scope, Chapter book, Passage passage, AnnotationList annotations) {
        for (Object o : annotations) {
            // remove(Object) takes only the first match of the same instance; an annotation not in
            // the list is ignored.
            container.getAnnotations(((Annotation) o).getType()).remove(o);
        }
    }
}
