package fragments;

import app.annotations.Annotation;
import app.plan.PlanItemRef;
import app.reader.ChapterContent;
import app.reader.ProgressScope;
import app.reader.ProgressToken;
import app.video.Video;

/**
 * What the links of the reader's and the plans' pages ask the host activity to show.
 */
public interface PopupLinkContract {
    /**
     * Each method is one kind of link the pages can follow; the host activity chooses how to show
     * it.
     */
    interface OnPopupLinkListener {
        /**
         * The plan of the item being read.
         */
        void onViewPlan(PlanItemRef item);

        /**
         * The reference in the collection; mode 0 comes from a reference in a page, 2 from a plan.
         */
        void onPopupLink(ProgressScope collection, ProgressToken reference, int mode);

        void onPlayVideo(Video video);

        /**
         * Footnotes, endnotes and cross references share one shape: the collection, the note's
         * index and the chapter content it was clicked in.
         */
        void onFootnoteClicked(ProgressScope collection, int index, ChapterContent content);

        void onEndnoteClicked(ProgressScope collection, int index, ChapterContent content);

        void onCrossReferenceClicked(ProgressScope collection, int index, ChapterContent content);

        /**
         * The collection that a link names, at the offset the link gives.
         */
        void onBookCollectionLink(ProgressScope collection, int offset);

        void onImageClicked(int index, ChapterContent content);

        void onNoteClicked(Annotation note);
    }
}
