package app.annotations;

import java.util.Date;

import app.reader.ProgressToken;

/**
 * A bookmark, highlight or note that the reader has put on an element of a chapter's page (a
 * verse), with the reference of that verse, the colour of a highlight, the text of a note or
 * bookmark, and when it was made.
 */
public class Annotation {
    private final AnnotationType type;
    private final String elementId;
    private final int color;
    private final String text;
    private final Date date;
    /**
     * The reference stays null until setReference. AnnotationManager never drops an annotation
     * without one.
     */
    private ProgressToken reference = null;

    /**
     * Every field but the reference is fixed here. No equals is defined, so contains and remove on
     * lists match only the same instance.
     */
    public Annotation(AnnotationType type, String elementId, int color, String text, Date date) {
        this.type = type;
        this.elementId = elementId;
        this.color = color;
        this.text = text;
        this.date = date;
    }

    public AnnotationType getType() {
        return type;
    }

    public String getElementId() {
        return elementId;
    }

    /**
     * The highlight's colour, an ARGB number; 0 for the other types.
     */
    public int getColor() {
        return color;
    }

    /**
     * The note's text, or a bookmark's label; null when there is none.
     */
    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }

    public boolean hasReference() {
        return reference != null;
    }

    public ProgressToken getReference() {
        return reference;
    }

    public void setReference(ProgressToken reference) {
        this.reference = reference;
    }
}
