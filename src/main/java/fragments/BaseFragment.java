package fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.DatabaseComponent;
import app.ReaderApplication;
import app.reader.AppContainer;
import app.tools.GraphicsUtils;
import app.widgets.ReaderWebView;
import config.AppSettings;
import views.LinkListener;

/**
 * The base of the app's fragments: the application's container, settings and database, sizes in
 * pixels and the styles' colours. Its own view is a page: a column (getContainer) holding a web
 * view (getPageView) whose links go to onPlanSelected; createContent fills it.
 */
public class BaseFragment extends Fragment {
    private LinearLayout container;
    private ReaderWebView pageView;

    public ReaderApplication getApp() {
        // Only while attached; getActivity is null otherwise.
        return (ReaderApplication) getActivity().getApplication();
    }

    public AppContainer getAppLibrary() {
        return getApp().getContainer();
    }

    public AppSettings settings() {
        return getAppLibrary().getSettings();
    }

    public DatabaseComponent getDatabaseComponent() {
        return getApp().getDatabaseComponent();
    }

    /**
     * What the page's images are loaded with: the application.
     */
    public ReaderApplication getImageLoaderSource() {
        return getApp();
    }

    public int toPixels(int dp) {
        // Rounded to nearest: 10 dp at density 1.5 is 15 px, and 3 dp is 4.5, giving 5.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public int viewWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int viewHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A style's colour; transparent when the style does not give it.
     */
    public int color(String selector, String property) {
        return GraphicsUtils.parseColor(settings().getStyleValue(selector, property), Color.TRANSPARENT);
    }

    /**
     * Which section of the app the fragment shows; 0 is the reader's.
     */
    public int getSectionId() {
        return 0;
    }

    public ReaderWebView createWebView(int backgroundColor) {
        ReaderWebView view = new ReaderWebView(getActivity());
        view.setBackgroundColor(backgroundColor);
        return view;
    }

    /**
     * Null until onCreateView runs, as is getPageView.
     */
    protected ViewGroup getContainer() {
        return container;
    }

    protected ReaderWebView getPageView() {
        return pageView;
    }

    /**
     * Adds what the page shows around its web view; the base page has nothing more.
     */
    protected void createContent() {
    }

    protected Rect getPadding() {
        return new Rect();
    }

    /**
     * Told of each link clicked in the page; the base page has no links of its own.
     */
    protected void onPlanSelected(String link) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // The column, within the padding, with the page's web view, whose links come here
        container = new LinearLayout(getActivity());
        container.setOrientation(LinearLayout.VERTICAL);
        Rect padding = getPadding();
        // The base padding is all zero; subclasses give their own through getPadding.
        container.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        // The background comes from style "ui.background", transparent when it has none.
        pageView = createWebView(color("ui.background", "background-color"));
        pageView.setLinkListener(new LinkListener() {
            @Override
            public void onLinkClicked(String link) {
                onPlanSelected(link);
            }
        });
        // Height 0 with weight 1 gives the web view all the height the other children leave.
        container.addView(pageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        // Runs after the web view exists, so subclasses can use getPageView, and the views they
        // add go below it.
        createContent();
        return container;
    }
}
