package app.panes;

/**
 * The layout of the reader's viewers; its host changes the viewer of a pane when the reader asks.
 */
public class ViewerLayout {
    /**
     * Implemented by the host, which swaps the pane's viewer for another collection.
     */
    public interface OnLayoutListener {
        /**
         * The pane (0 the first, 1 the second) asks for another collection.
         */
        void onChangeViewer(int paneIndex);
    }
}
