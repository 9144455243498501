package app.widgets;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import views.LinkListener;

/**
 * The web view that shows a page of the reader or of the plans. Its pages come with the assets as
 * base URL; the links clicked in them go to the owner's listener, and the reader's listener also
 * hears when a page has finished loading and when it scrolls.
 */
public class ReaderWebView extends WebView {
    /**
     * Relative links and asset paths in a page resolve against the app's assets folder.
     */
    public static final String BASE_URL = "file:///android_asset/";

    private LinkListener linkListener = null;
    private WebViewListener pageListener = null;
    private Activity activity = null;
    private View fullScreenView = null;
    private boolean allowFullScreen = false;
    private boolean ready = false;
    private float scale;

    public ReaderWebView(Context context) {
        super(context);
        // Until the page reports another zoom, one CSS pixel takes density screen pixels
        scale = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Sets up a plan page: links go to the listener that setLinkListener gives.
     */
    public void setup() {
        setWebViewClient(new PageClient());
        setWebChromeClient(new FullScreenClient());
    }

    /**
     * Sets up a reader page: the page script calls the JS interface by its name, and the listener
     * hears of links (when it handles them), loads and scrolls.
     */
    public void setup(WebViewListener listener, Activity activity, Object jsInterface, String jsInterfaceName) {
        this.pageListener = listener;
        // The reader's listener is also its link listener; a later setLinkListener replaces it for
        // links only.
        this.linkListener = listener;
        this.activity = activity;
        // The interface is seen by pages loaded after this call.
        addJavascriptInterface(jsInterface, jsInterfaceName);
        setup();
    }

    public void setLinkListener(LinkListener listener) {
        this.linkListener = listener;
    }

    /**
     * The page's script and the assets it loads are allowed; zooming is the owner's (a pinch
     * changes the text size), not the web view's.
     */
    public void configure() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
    }

    /**
     * The page's text size is the one its style sheet gives, whatever the system's font scale.
     */
    public void applySettings() {
        // 100 percent, since a larger system font scale would otherwise enlarge the page's text.
        getSettings().setTextZoom(100);
    }

    public void setAllowFullScreen(boolean allow) {
        this.allowFullScreen = allow;
    }

    /**
     * A long press no longer starts the web view's own text selection.
     */
    public void disableLongPressSelect() {
        setLongClickable(false);
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so the web view starts no selection.
                return true;
            }
        });
    }

    /**
     * Whether the page is laid out to fit the view's width at first (a page wider than the view
     * shows whole).
     */
    public void setFullyZoomedOut(boolean zoomedOut) {
        getSettings().setLoadWithOverviewMode(zoomedOut);
        getSettings().setUseWideViewPort(zoomedOut);
    }

    public void loadContent(String html) {
        // Not ready until onPageFinished for this load; scripts run before then may find no page.
        ready = false;
        loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null);
    }

    public void clear() {
        // An empty page is still a load, so ready goes back to false.
        loadContent("");
    }

    public void runScript(String script) {
        // The result is not needed, so no callback is given.
        evaluateJavascript(script, null);
    }

    /**
     * True once the page has finished loading, until the next one loads.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Screen pixels per CSS pixel of the page.
     */
    @Override
    public float getScale() {
        return scale;
    }

    public int getScrollYPosition() {
        return getScrollY();
    }

    public void scrollToY(int y, boolean smooth) {
        if (smooth) {
            // A smooth scroll animates the scrollY property over 300 ms.
            ObjectAnimator.ofInt(this, "scrollY", getScrollY(), y).setDuration(300L).start();
        } else {
            setScrollY(y);
        }
    }

    /**
     * Stops the page and frees the view; it is not used again.
     */
    public void release() {
        stopLoading();
        // destroy() comes last; the view must not be called after it.
        destroy();
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (pageListener != null) {
            pageListener.onScrollChanged();
        }
    }

    /**
     * Hands clicked links to the link listener, and tells the reader's listener when a page has
     * loaded and is ready for its scripts.
     */
    private class PageClient extends WebViewClient {
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the web view follow the link itself, either because nobody
            // listens or because the reader's listener declines links.
            if (linkListener == null || (pageListener != null && !pageListener.shouldHandleLinks())) {
                return false;
            }
            linkListener.onLinkClicked(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Set before the listener runs, so its callbacks already see isReady as true.
            ready = true;
            if (pageListener != null) {
                pageListener.onPageFinished();
                // Always called right after onPageFinished, on the same load.
                pageListener.onReady();
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // Keeps getScale in step with the page's zoom.
            scale = newScale;
        }
    }

    /**
     * Shows a video of the page full screen over the activity, where that is allowed.
     */
    private class FullScreenClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (!allowFullScreen || activity == null) {
                // When full screen is refused, telling the callback at once ends the page's
                // full-screen request.
                callback.onCustomViewHidden();
                return;
            }
            fullScreenView = view;
            // Covers the whole content area of the activity.
            activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onHideCustomView() {
            if (fullScreenView != null) {
                ((ViewGroup) fullScreenView.getParent()).removeView(fullScreenView);
                fullScreenView = null;
            }
        }
    }
}
