/*
 * Tests the reader activity under Robolectric. It pages through the installed content and builds
 * borders and a top image from a definition. Text size, line height, theme and pinch changes are
 * applied to the page by script without rewriting it. Scrolling is driven by positions the page
 * reports, and the verse is kept across recreation. Taps toggle the action bar, and notes and
 * references open dialogs and chapters. Helpers read the current activity, its first web view, the
 * chapter fragment in `reader_frame` and the last evaluated script, and advance the main looper
 * for delayed work.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.chapter.ChapterFragment;
import app.common.R;
import app.position.ScrollPosition;
import app.reader.Chapter;
import app.reader.ProgressScope;
import app.usfm.UsfmParser;
import app.widgets.ReaderWebView;
import app.widgets.TopImageView;
import org.sil.app.android.scripture.ReaderJsInterfaceBuilder;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    ActivityController controller;

    Activity activity() {
        return (Activity) controller.get();
    }

    ReaderWebView page() {
        return Launcher.webViews(activity()).get(0);
    }

    ChapterFragment fragment() {
        return (ChapterFragment) activity().getFragmentManager().findFragmentById(R.id.reader_frame);
    }

    String script() {
        return shadowOf(page()).getLastEvaluatedJavascript();
    }

    void tap(String... taps) throws Exception {
        controller = Launcher.tap(controller, taps);
    }

    void idle(long millis) {
        // Advances the main looper clock so that delayed work, such as animated scrolls or tap
        // handling, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void readsTheDefaultBookPageByPage() throws Exception {
        controller = Launcher.start();
        assertEquals("John", activity().getTitle());
        assertEquals("The Good News According to John\nIntroduction\nJohn tells of the Word who was with God in the beginning, and of the signs that Jesus did.\n"
                + "The World English Bible is online at ebible.org.",
                Launcher.text(Launcher.html(page())));
        tap("menu:Next page");
        assertEquals("John 1", activity().getTitle());
        assertTrue(Launcher.text(Launcher.html(page())).startsWith("1\nThe Word became flesh\n1 In the beginning was the Word,"));
        // past the book's last page the pages go on into the collection's next book; past the last book nothing changes
        tap("menu:Next page", "menu:Next page", "menu:Next page");
        assertEquals("Quiz", activity().getTitle());
        tap("menu:Previous page", "menu:Previous page", "menu:Previous page", "menu:Previous page");
        assertEquals("John", activity().getTitle());
    }

    @Test
    public void showsTheBordersAndTopImageTheDefinitionGives() throws Exception {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        // Resetting first leaves only this definition's single collection, with a top border for
        // portrait and a top image.
        app.getContainer().reset();
        app.getContentManager().readDefinition(Arrays.asList("\\border TOP PORTRAIT ic_checkbox_24_black.png",
                "\\border-size 600 1000", "\\collection plans", "\\book JHN JHN.usfm John", "\\config top-image john.png"));
        ProgressScope collection = app.getContainer().getDefaultBook();
        Chapter book = collection.getDefaultChapter();
        new UsfmParser(app.getContainer()).parseBook(Arrays.asList("\\c 1", "\\p \\v 1 Text."), book);
        controller = Launcher.start();
        ViewGroup content = activity().findViewById(R.id.content_layout);
        // the top image, then the rows of borders around the page
        assertEquals(4, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof TopImageView);
        assertNotNull(((ImageView) content.getChildAt(0)).getDrawable());
        ViewGroup topRow = (ViewGroup) content.getChildAt(1);
        // Only the middle cell of the top row carries the border image; the corner cell has no
        // background.
        assertNotNull(topRow.getChildAt(1).getBackground());
        assertNull(topRow.getChildAt(0).getBackground());
        // The page sits in the middle cell of the second row, between the border cells.
        assertTrue(((ViewGroup) content.getChildAt(2)).getChildAt(1) instanceof ReaderWebView);
    }

    @Test
    public void textSizeLineHeightAndThemeChangeThePageInPlace() throws Exception {
        controller = Launcher.start();
        tap("loaded");
        // Kept to check with `assertSame` that the changes below never rewrite the page's HTML.
        String html = Launcher.html(page());
        tap("menu:Larger text");
        assertTrue(script().contains("el.style.fontSize = '20px'"));
        tap("menu:150%");
        assertTrue(script().contains("el.style.lineHeight = '150%'"));
        tap("menu:Sepia");
        assertTrue(script().contains("ss.addRule('body', 'color:#5b4636'); ss.addRule('body', 'background-color:#f4ecd8');"));
        assertSame(html, Launcher.html(page()));
        // a pinch that spreads grows the text a step (Robolectric's detector measures no spread: it is told it)
        Field field = ChapterFragment.class.getDeclaredField("scaleDetector");
        field.setAccessible(true);
        ScaleGestureDetector detector = (ScaleGestureDetector) field.get(fragment());
        shadowOf(detector).setScaleFactor(1.5F);
        shadowOf(detector).getListener().onScale(detector);
        assertTrue(script().contains("el.style.fontSize = '22px'"));
        // the next page is written with them
        tap("menu:Next page");
        // A new page carries the current size, line height and theme in its stylesheet.
        assertTrue(Launcher.html(page()).contains("body { font-size: 22px; line-height: 150%; }"));
        assertTrue(Launcher.html(page()).contains("color: #5b4636;"));
    }

    @Test
    public void positionsReportedByThePageDriveTheScrollAndARotationKeepsTheVerse() throws Exception {
        controller = Launcher.start();
        tap("menu:Next page", "loaded");
        ReaderJsInterfaceBuilder.JsInterface js = (ReaderJsInterfaceBuilder.JsInterface) shadowOf(page()).getJavascriptInterface("JsInterface");
        page().scrollTo(0, 20);
        assertTrue(script().contains("JsInterface.addVersePositions"));
        js.addVersePositions("[{\"id\":\"s1\",\"top\":0,\"bottom\":20},{\"id\":\"1\",\"top\":30,\"bottom\":90},{\"id\":\"2\",\"top\":100,\"bottom\":240},"
                + "{\"id\":\"3\",\"top\":250,\"bottom\":390},{\"id\":\"4\",\"top\":400,\"bottom\":450}]");
        // 50% between the tops of verse 2 (100) and verse 3 (250) gives 100 + 0.5 × 150 = 175.
        fragment().scrollToTextPosition(new ScrollPosition() {{ setStartId("2"); setEndId("3"); setPercent(50); }});
        idle(500);
        assertEquals(175, page().getScrollY());
        fragment().scrollToVerseNumber(4);
        assertTrue(script().endsWith("('4')"));
        // a verse below the screen comes up, a tenth of the screen under its top
        js.scrollToYPos("700", "750");
        idle(500);
        assertEquals(700 - (int) (page().getMeasuredHeight() * 0.1), page().getScrollY());
        // 260 lies within verse 3 (250 to 390), so after recreation the page scrolls back to verse
        // 3.
        page().scrollTo(0, 260);
        controller.recreate();
        tap("loaded");
        assertTrue(script().endsWith("('3')"));
    }

    @Test
    public void aTapOnTheTextShowsOrHidesTheActionBarButALinkDoesNot() throws Exception {
        controller = Launcher.start();
        // The first tap hides the bar and the second shows it again. After a link tap, the
        // following touch leaves it shown.
        touch();
        assertFalse(activity().getActionBar().isShowing());
        touch();
        assertTrue(activity().getActionBar().isShowing());
        tap("menu:Next page", "link:SELECT-1");
        touch();
        assertTrue(activity().getActionBar().isShowing());
    }

    private void touch() {
        // A down and an up 50 ms apart at one point make a short tap; the 1000 ms idle lets the
        // delayed tap handling run.
        long time = SystemClock.uptimeMillis();
        page().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(1000);
    }

    @Test
    public void aReferenceShowsItsChapterAndANoteItsText() throws Exception {
        controller = Launcher.start();
        tap("menu:Next page", "link:F-0");
        // F-0 is the footnote on verse 1, shown with its reference.
        assertEquals("1:1 “Word” is “Logos” in Greek.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tap("link:R-0");
        assertEquals("John 2", activity().getTitle());
        tap("loaded");
        assertTrue(script().endsWith("('1')"));
    }
}
