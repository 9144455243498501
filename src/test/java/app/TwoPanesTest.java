/*
 * Opens the launcher on two-collection content and checks the two-pane layout: what each pane
 * shows, which collection each holds, how a scroll or a new text size in one pane reaches the
 * other, and the return to one pane. start installs the content, starts the activity, plays the
 * taps and caches the activity. page and text then pick pane 0 or 1 in the order that
 * Launcher.webViews lists the web views.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.chapter.ChapterFragment;
import app.common.R;
import app.widgets.ReaderWebView;
import org.sil.app.android.scripture.ReaderJsInterfaceBuilder.JsInterface;

/**
 * Two collections side by side, on the launcher's two-collection content.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoPanesTest {

    ActivityController controller;
    Activity activity;

    void start(String... taps) throws Exception {
        // The content is installed before Launcher.start, so the activity that starts reads it.
        Launcher.install("src/test/panes");
        controller = Launcher.start();
        controller = Launcher.tap(controller, taps);
        activity = (Activity) controller.get();
    }

    ReaderWebView page(int pane) {
        return Launcher.webViews(activity).get(pane);
    }

    String text(int pane) {
        // Only the first 12 characters of each page's text are compared, which is enough to tell
        // the collections apart: "1\nThe Word b" against "1\nEn el prin".
        return Launcher.text(Launcher.html(page(pane))).substring(0, 12);
    }

    @Test
    public void twoPanesShowTheChapterOfBothCollectionsStacked() throws Exception {
        start("menu:Next page", "menu:Two panes");
        assertEquals("1\nThe Word b|1\nEn el prin", text(0) + "|" + text(1));
        assertTrue(Launcher.html(page(1)).contains("background-color: #f4ecd8"));
        // The panes are stacked: the first frame's bottom edge is the second frame's top edge.
        assertEquals(activity.findViewById(R.id.reader_frame).getBottom(), activity.findViewById(R.id.second_frame).getTop());
    }

    @Test
    public void thePaneButtonChangesItsCollectionAndTheOtherPaneTakesAnother() throws Exception {
        start("menu:Next page", "menu:Two panes", "button:RVR");
        // After the first pane's button chooses RVR, the first pane shows the text the second pane
        // had, and the second pane takes the first pane's old collection.
        assertEquals("1\nEn el prin|1\nThe Word b", text(0) + "|" + text(1));
    }

    @Test
    public void scrollingAPaneBringsTheOtherToTheSameVerse() throws Exception {
        start("menu:Next page", "menu:Two panes", "loaded");
        // each page reports its verses' positions when asked: verse 2 at 100 and at 200
        for (int pane = 0; pane < 2; pane++) {
            // Each page is scrolled by one pixel before it is handed its verse positions.
            page(pane).scrollTo(0, 1);
            ((JsInterface) shadowOf(page(pane)).getJavascriptInterface("JsInterface")).addVersePositions(
                    "[{\"id\":\"1\",\"top\":0,\"bottom\":0},{\"id\":\"2\",\"top\":" + (pane + 1) * 100 + ",\"bottom\":0}]");
        }
        // A touch-down on pane 0 comes before its scroll, as it would in a drag, and the 500 ms
        // wait lets the other pane follow.
        page(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page(0).scrollTo(0, 50);
        Launcher.tap(controller, "wait:500");
        // Pane 0 at 50 is halfway from its verse 1 at 0 to its verse 2 at 100. Pane 1 at 100 is
        // the same halfway point between its verse 1 at 0 and its verse 2 at 200.
        assertEquals(100, page(1).getScrollY());
    }

    @Test
    public void aNewTextSizeReachesTheSecondPaneFromTheMenuAndFromAPinchInTheFirst() throws Exception {
        start("menu:Next page", "menu:Two panes", "menu:Larger text");
        // The menu's new size reaches the second pane as script evaluated in its page, setting
        // 20px.
        assertTrue(shadowOf(page(1)).getLastEvaluatedJavascript().contains("el.style.fontSize = '20px'"));
        // a pinch that spreads, in the first pane (Robolectric's detector measures no spread: it is told it)
        Field field = ChapterFragment.class.getDeclaredField("scaleDetector");
        field.setAccessible(true);
        // scaleDetector is private, so it is read by reflection from the fragment in the reader
        // frame.
        ScaleGestureDetector detector = (ScaleGestureDetector) field.get(activity.getFragmentManager().findFragmentById(R.id.reader_frame));
        shadowOf(detector).setScaleFactor(1.5F);
        shadowOf(detector).getListener().onScale(detector);
        // After the pinch, the second pane is set to 22px, two more than the menu's 20.
        assertTrue(shadowOf(page(1)).getLastEvaluatedJavascript().contains("el.style.fontSize = '22px'"));
    }

    @Test
    public void onePaneAgainKeepsTheFirstPanesCollection() throws Exception {
        // Without a "Next page" tap, the first pane keeps its starting page, whose text begins
        // "The Good New".
        start("menu:Two panes", "menu:One pane");
        assertEquals(1, Launcher.webViews(activity).size());
        assertEquals("The Good New", text(0));
    }
}
