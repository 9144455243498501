package app.widgets;

import views.LinkListener;

/**
 * Told by the reader's web view what happens in its page: link clicks (from LinkListener), the end
 * of a load, the page script being ready and scrolling.
 */
public abstract class WebViewListener extends LinkListener {
    /**
     * Whether the view hands clicked links to onLinkClicked rather than following them itself.
     */
    public abstract boolean shouldHandleLinks();

    public abstract void onPageFinished();

    /**
     * The reader's web view calls this right after onPageFinished, on the same load.
     */
    public abstract void onReady();

    public abstract void onScrollChanged();
}
