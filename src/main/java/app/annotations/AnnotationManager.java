package app.annotations;

import java.util.Iterator;
import java.util.List;

import app.position.SelectionSet;
import app.reader.AppContainer;
import app.reader.Chapter;
import app.reader.Passage;
import app.reader.ProgressScope;
import app.reader.ProgressToken;

/**
 * Gets a chapter's annotations ready for a change to some of its elements. The container's lists of
 * highlights, bookmarks and notes may still hold annotations on those elements that the chapter
 * has lost without the lists being told (highlightSelection drops the highlights it replaces);
 * they leave the lists, so that after the change each annotation of the chapter stands there once.
 */
public class AnnotationManager {
    private final AppContainer container;

    public AnnotationManager(AppContainer container) {
        this.container = container;
    }

    public void prepare(Passage passage, SelectionSet elements) {
        // The collection and the book of the chapter: the references of its annotations name them
        for (Object s : container.getBooks()) {
            ProgressScope scope = (ProgressScope) s;
            for (Object c : scope.getChapters()) {
                Chapter book = (Chapter) c;
                // The passage is compared by identity, so it must be the instance that the book
                // holds, not an equal copy.
                if (book.getIntroPassage() == passage || book.getAllPassages().contains(passage)) {
                    for (AnnotationType type : AnnotationType.values()) {
                        dropLost(container.getAnnotations(type), scope, book, passage, elements);
                    }
                    // The walk stops at the first book that holds the passage; if no book holds
                    // it, nothing is dropped.
                    return;
                }
            }
        }
    }

    /**
     * Drops the stored annotations on the selected elements of the chapter that the chapter no
     * longer holds.
     */
    private void dropLost(List stored, ProgressScope scope, Chapter book, Passage passage, SelectionSet elements) {
        // Removing through the iterator keeps the walk over the container's list valid.
        Iterator iterator = stored.iterator();
        while (iterator.hasNext()) {
            Annotation annotation = (Annotation) iterator.next();
            ProgressToken reference = annotation.getReference();
            // An annotation without a reference is never in the chapter, so it always stays.
            boolean inChapter = reference != null && reference.getBookId().equals(scope.getId())
                    && reference.getChapterId().equals(book.getId()) && reference.getChapterNumber() == passage.getNumber();
            // Only annotations on the selected elements leave; those elsewhere in the chapter stay
            // even when the passage has lost them.
            if (inChapter && elements.contains(annotation.getElementId()) && !passage.getAnnotations().contains(annotation)) {
                iterator.remove();
            }
        }
    }
}
