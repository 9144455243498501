/*
 * Tests reading a plan's items in the reader, where a progress block at the end of the page offers
 * continue, next, view and close links. `tap` takes one string of taps split on "; " and starts
 * the program on first use. `scroll` stands in for a user scroll and for the page's report of
 * element positions, so the reader can tell when the block is reached. `progress` reads the
 * container's current plan position, which the tests change and check.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.plan.PlanItem;
import app.plan.PlanItemRef;
import app.reader.ProgressToken;
import app.widgets.ReaderWebView;
import org.sil.app.android.scripture.ReaderJsInterfaceBuilder;

/**
 * A plan's items read in the reader, with the plan's block at the end of the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanReadingTest {

    ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
    ActivityController controller;

    void tap(String taps) throws Exception {
        // The first call starts the program; later calls keep the controller that the previous tap
        // returned.
        controller = controller == null ? Launcher.start() : controller;
        controller = Launcher.tap(controller, taps.split("; "));
    }

    Activity activity() {
        return (Activity) controller.get();
    }

    String page() {
        return Launcher.html(Launcher.webViews(activity()).get(0));
    }

    PlanItemRef progress() {
        return app.getContainer().getPlanProgress();
    }

    /**
     * The user scrolls the page down to y by touch. The first scroll asks the page where its
     * elements are; the page answers through its bridge: verse 1 at 40, the plan's block at 1000.
     */
    void scroll(int y) {
        ReaderWebView view = Launcher.webViews(activity()).get(0);
        // The down event comes before the scrolls so that they count as the user's. The scroll to
        // y − 1 triggers the position request, and the final scroll to y is judged against the
        // reported positions.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.scrollTo(0, y - 1);
        ReaderJsInterfaceBuilder.JsInterface js = (ReaderJsInterfaceBuilder.JsInterface) shadowOf(view).getJavascriptInterface("JsInterface");
        // Positions are an id with its top and bottom as strings: verse 1 spans 40 to 60 and the
        // block 1000 to 1040.
        js.addVersePosition("1", "40", "60");
        js.addVersePosition("plan-progress", "1000", "1040");
        js.finishedUpdatingVersePositions();
        view.scrollTo(0, y);
    }

    @Test
    public void scrollingToTheBlockTicksTheItemOnlyOnTheReadingsLastChapter() throws Exception {
        // Day 1's first item is ticked as it opens; its second becomes a reading of two chapters
        tap("menu:Plans; link:P-john; link:PLAN-start; link:R-0; wait:100");
        PlanItem item = (PlanItem) progress().getDay().getItems().get(1);
        // Day 1's second item is turned into a reading of John 1 and 2, so it spans two chapters.
        item.setContent(new ProgressToken("JHN 1-2"));
        tap("link:PLAN-next; loaded");
        assertTrue(page().contains("<div id=\"plan-progress\"><a href=\"PLAN-continue\">Continue</a>"));
        // Scrolling to 900 on chapter 1 reaches the block but leaves the item unticked, because
        // chapter 1 is not the reading's last chapter.
        scroll(900);
        assertFalse(item.isCompleted());
        tap("link:PLAN-continue; loaded");
        assertEquals("John 2", activity().getTitle());
        // On the reading's last chapter the block has no Continue link.
        assertFalse(page().contains("PLAN-continue"));
        // At 100 the block is not reached; at 900 on John 2 it is, and only then is the item
        // ticked.
        scroll(100);
        assertFalse(item.isCompleted());
        scroll(900);
        assertTrue(item.isCompleted());
    }

    @Test
    public void nextViewAndCloseFromTheBlock() throws Exception {
        tap("menu:Plans; link:P-john; link:PLAN-start; link:R-0; wait:100; link:PLAN-next");
        assertEquals("John 2", activity().getTitle());
        assertSame(progress().getDay().getItems().get(1), progress().getItem());
        tap("link:PLAN-view");
        // The view lists day 1's items with a filled box for John 1, already read, and an outline
        // box for John 2.
        assertTrue(Launcher.text(page()).endsWith("[ic_checkbox_24_black.png]\nJohn 1\n[ic_checkbox_outline_24_black.png]\nJohn 2"));
        tap("link:R-1; wait:100; link:PLAN-close");
        // Closing hides the block by script and ends the plan, so the page shown afterwards has no
        // block.
        assertEquals("hidePlanProgressBlock()", shadowOf(Launcher.webViews(activity()).get(0)).getLastEvaluatedJavascript());
        assertFalse(app.getContainer().hasActivePlan());
        tap("menu:Previous page");
        assertEquals("John 1", activity().getTitle());
        assertFalse(page().contains("id=\"plan-progress\""));
    }
}
