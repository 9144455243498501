/*
 * Robolectric tests that drive the reader through Launcher's taps to check the text editor for a
 * chapter: what it shows, how typing and insertText change it, and what going back saves and a
 * later start reads. The controller field holds the activity of the current run; start sets it,
 * and tap replaces it because a restart tap brings a new activity. Each helper looks up the
 * current activity's views anew, so it follows the screen after every tap.
 */
package app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.chapter.ChapterFragment;
import app.common.R;
import app.ui.FontManager;

@RunWith(RobolectricTestRunner.class)
public class BookTextEditingTest {

    ActivityController controller;

    Activity activity() {
        return (Activity) controller.get();
    }

    EditText editor() {
        return Launcher.editor(activity());
    }

    ChapterFragment fragment() {
        // The chapter pane sits in the reader frame; its editor helper tracks changes and its
        // insertText puts text at the editor's cursor.
        return (ChapterFragment) activity().getFragmentManager().findFragmentById(R.id.reader_frame);
    }

    String page() {
        // The text of the HTML last loaded into the first web view, with tags and scripts removed.
        return Launcher.text(Launcher.html(Launcher.webViews(activity()).get(0)));
    }

    File saved() {
        // The book file written when an edit is saved; it stays absent until a save happens.
        return new File(activity().getFilesDir(), "books/C01/JHN.usfm");
    }

    /**
     * Must run before any other helper, since they all read the controller it sets.
     */
    void start(String... taps) throws Exception {
        controller = Launcher.start();
        tap(taps);
    }

    void tap(String... taps) throws Exception {
        controller = Launcher.tap(controller, taps);
    }

    /**
     * True when exactly one colour span covers the first occurrence of the marker, as the editor's
     * USFM highlighting gives it.
     */
    boolean colored(String marker) {
        int start = editor().getText().toString().indexOf(marker);
        return editor().getText().getSpans(start, start + marker.length(), ForegroundColorSpan.class).length == 1;
    }

    @Test
    public void theEditorShowsTheChapterAsUsfmInTheBodyFontAndSize() throws Exception {
        start("menu:Next page", "menu:Edit text");
        assertTrue(editor().getText().toString().startsWith("\\c 1\n\\s1 The Word became flesh\n\\p\n\\v 1 In the beginning"));
        assertTrue(colored("\\s1") && colored("\\f*"));
        // 18 sp turned into pixels with the device's display metrics, compared within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, activity().getResources().getDisplayMetrics()), editor().getTextSize(), 0.01);
        assertSame(FontManager.INSTANCE.getTypeface(activity(), ((ReaderApplication) activity().getApplication()).getContainer(), "body"), editor().getTypeface());
    }

    @Test
    public void typingMarksTheTextChangedAndInsertTextPutsAMarkerAtTheCursor() throws Exception {
        start("menu:Next page", "menu:Edit text");
        assertFalse(fragment().getEditorHelper().isChanged());
        tap("select:The same", "type:\\nd The\\nd* same");
        assertTrue(fragment().getEditorHelper().isChanged());
        assertTrue(colored("\\nd*"));
        // After typing, the cursor follows "same"; with true, a line break goes before the marker,
        // so the line becomes "\p  was in", keeping the space that was there.
        fragment().insertText("\\p ", true);
        assertTrue(editor().getText().toString().contains("\\v 2 \\nd The\\nd* same\n\\p  was in"));
    }

    @Test
    public void goingBackSavesTheBookAndTheNextStartReadsIt() throws Exception {
        start("menu:Next page", "menu:Edit text", "select:was God.", "type:was God indeed.", "back");
        // The editor is reported only while shown, so null means the reader page is back.
        assertNull(editor());
        assertTrue(page().contains("1 In the beginning was the Word, and the Word was with God, and the Word was God indeed."));
        // A restart keeps files, so the new start reads the saved book.
        tap("restart", "menu:Next page");
        assertTrue(page().contains("the Word was God indeed."));
    }

    @Test
    public void theIntroductionAndTheFirstChapterKeepTheHeaderWhereTheEditorShowsIt() throws Exception {
        // the introduction page shows the header and title lines; its save keeps the chapters
        start("menu:Edit text");
        assertTrue(editor().getText().toString().startsWith("\\id JHN World English Bible\n\\h John\n"));
        tap("select:signs", "type:wonders", "back");
        assertTrue(page().contains("and of the wonders that Jesus did."));
        // the first chapter of a book with an introduction leaves its header and title alone
        tap("menu:Next page", "menu:Edit text", "select:God.", "type:God!", "back");
        assertTrue(page().contains("the Word was God!"));
        assertTrue(new String(Files.readAllBytes(saved().toPath())).startsWith("\\id JHN World English Bible\n\\h John\n"));
        // without an introduction, the first chapter shows them and replaces them
        Files.write(saved().toPath(), "\\id JHN\n\\h John\n\\mt1 John\n\\c 1\n\\p\n\\v 1 One.\n".getBytes());
        tap("restart", "menu:Edit text", "select:\\mt1 John", "type:\\mt1 Jn", "back");
        assertEquals("\\id JHN\n\\h John\n\\mt1 Jn\n\\c 1\n\\p\n\\v 1 One.\n", new String(Files.readAllBytes(saved().toPath())));
    }

    @Test
    public void backWithoutAChangeSavesNothingAndInsertTextKeepsALineStart() throws Exception {
        start("menu:Next page", "menu:Edit text", "back");
        assertFalse(saved().exists());
        assertTrue(page().startsWith("1\nThe Word became flesh"));
        tap("menu:Edit text");
        // At the start of the text the cursor already begins a line, so no break is added; with
        // false, the marker goes in as it is.
        fragment().insertText("\\v 9 ", true);
        assertTrue(editor().getText().toString().startsWith("\\v 9 \\c 1"));
        fragment().insertText("\\+w", false);
        assertTrue(editor().getText().toString().startsWith("\\v 9 \\+w\\c 1"));
    }
}
