/*
 * Exercises verse selection on the first chapter page, with Launcher.PageShadow registered as a
 * shadow. Before each test, the page is loaded and the list of scripts sent to it is cleared, so
 * indexes into that list count only the scripts caused by the test's own taps. Links stand for the
 * page's callbacks (SELECT-n, DESELECT-n, B-n, N-n). Results are read from the scripts, the page
 * HTML, the clipboard, the latest dialog, the shared intent and the options menu. The restart tap
 * is followed by "Next page" to return to the same chapter.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.reader.AppContainer;

/**
 * Verses selected in the page are highlighted, bookmarked, noted, copied, shared and
 * annotated; the annotations are saved and shown again after a restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.PageShadow.class)
public class VerseSelectionTest {

    ActivityController controller;
    List<String> scripts;

    Activity activity() {
        return (Activity) controller.get();
    }

    AppContainer container() {
        return ((ReaderApplication) activity().getApplication()).getContainer();
    }

    void tap(String taps) throws Exception {
        // Several taps are written as one string and split on "; ", e.g. "link:SELECT-1;
        // menu:Copy" gives two taps.
        controller = Launcher.tap(controller, taps.split("; "));
    }

    String html() {
        return Launcher.html(Launcher.webViews(activity()).get(0));
    }

    String clipboard() {
        // Reads the text of the primary clip's first item; it expects that a copy has already been
        // made.
        return ((ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    String shared() {
        // A share starts a chooser whose EXTRA_INTENT holds the text intent, so the text is read
        // from that inner intent.
        Intent chooser = shadowOf(activity()).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    MenuItem menuItem(String title) {
        // The tests expect null here when the selection's menu items are not in the options menu.
        return Launcher.find(Launcher.optionsMenu(activity()), title);
    }

    @Before
    public void start() throws Exception {
        controller = Launcher.start();
        tap("menu:Next page; loaded");
        scripts = Launcher.scripts(Launcher.webViews(activity()).get(0));
        // The list keeps receiving later scripts after it is cleared, so each test reads it after
        // its taps without fetching it again.
        scripts.clear();
    }

    @Test
    public void versesAreSelectedAndDeselectedByTapsUpToTheMaximum() throws Exception {
        // With a maximum of two, the third SELECT sends no script, so only two entries are left.
        container().getSettings().getConfig().put("annotation-max-select", "2");
        tap("link:SELECT-1; link:SELECT-2; link:SELECT-3");
        assertEquals("[modifyClassOfElements('1', 'selected', true);, modifyClassOfElements('2', 'selected', true);]", scripts.toString());
        assertNotNull(menuItem("Bookmark"));
        tap("link:DESELECT-1; link:DESELECT-2");
        // Two selects and two deselects fill indexes 0 to 3, so index 3 is the deselect of verse
        // 2.
        assertTrue(scripts.get(3).startsWith("modifyClassOfElements('2', 'selected', false)"));
        // With nothing selected, the Bookmark item leaves the menu.
        assertNull(menuItem("Bookmark"));
    }

    @Test
    public void theSelectionIsHighlightedInAColourAndItsHighlightsRemoved() throws Exception {
        tap("link:SELECT-1; link:SELECT-2; menu:Green");
        assertTrue(scripts.contains("highlightElements('2', -3808859);"));
        // Remove highlights acts only on the selected verse 1. After the restart, verse 2 still
        // carries the background that Green gave it.
        tap("link:SELECT-1; menu:Remove highlights; restart; menu:Next page");
        assertTrue(html().contains("<div class=\"v\" id=\"1\"><span"));
        assertTrue(html().contains("<div class=\"v\" id=\"2\" style=\"background-color: #c5e1a5\">"));
    }

    @Test
    public void theBookmarkOfTheFirstVerseIsToggledAndItsMarkSelectsTheVerse() throws Exception {
        tap("link:SELECT-3; link:SELECT-4; menu:Bookmark");
        // Two verses are selected, but the bookmark goes on the first, verse 3, with number 0.
        assertTrue(scripts.contains("addBookmark('3', 0)"));
        tap("link:B-0");
        // Tapping the bookmark's mark, B-0, selects verse 3 again and checks the menu's Bookmark
        // item. A second Bookmark then removes the mark by its number.
        assertEquals("selectElements('3');", scripts.get(scripts.size() - 1));
        assertTrue(menuItem("Bookmark").isChecked());
        tap("menu:Bookmark");
        assertTrue(scripts.contains("removeBookmark(0)"));
    }

    @Test
    public void aNoteIsAddedToTheSelectionAndReadFromItsMark() throws Exception {
        tap("link:SELECT-2; menu:Note");
        // Before any note is typed, the dialog shows the selected verse's text. After the input
        // and the tap on N-0, it shows the saved note.
        assertEquals("The same was in the beginning with God.", dialog());
        tap("input:Compare verse 1; link:N-0");
        assertTrue(scripts.contains("addNote('2', 0)"));
        assertEquals("Compare verse 1", dialog());
    }

    @Test
    public void selectedVersesAndSelectedTextAreCopiedAndShared() throws Exception {
        String message = "\nShared from the World English Bible in Program";
        // The verses are picked in the order 2 then 1, but the copy lists them as 1-2, in verse
        // order.
        tap("link:SELECT-2; link:SELECT-1; menu:Copy");
        // The copied text is the reference line, the verses joined by a space, the shared-from
        // message, and a link whose ref is JHN/1/1-2.
        assertEquals("John 1:1-2\nIn the beginning was the Word, and the Word was with God, and the Word was God. The same was in the beginning with God."
                + message + "\nhttps://program.example.org/link?ref=JHN/1/1-2", clipboard());
        tap("link:SELECT-4; menu:Share");
        assertEquals("John 1:4\nIn him was life, and the life was the light of men." + message + "\nhttps://program.example.org/link?ref=JHN/1/4", shared());
        // Selected text is copied alone, shared with only the message added, and noted on the
        // verse that holds it: addNote('1', 0) for "all things".
        tap("select-text:the Word; menu:Copy text");
        assertEquals("the Word", clipboard());
        tap("select-text:the light; menu:Share text");
        assertEquals("the light" + message, shared());
        tap("select-text:all things; menu:Note on text");
        assertEquals("all things", dialog());
        tap("input:Made; link:N-0");
        assertTrue(scripts.contains("addNote('1', 0)"));
    }

    @Test
    public void theSelectionIsAnnotatedWithTheChosenAnnotation() throws Exception {
        tap("link:SELECT-4; link:SELECT-5; menu:Annotate");
        // The first annotation in the chooser is applied to both selected verses, with the same
        // colour value for each.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(scripts.contains("highlightElements('4', -2659);"));
        assertTrue(scripts.contains("highlightElements('5', -2659);"));
    }

    @Test
    public void highlightsBookmarksAndNotesComeBackAfterARestartAndANewColourReplacesTheOld() throws Exception {
        // Verse 1 is coloured Yellow and then Blue, bookmarked, and given the note "First",
        // reselecting it before each action.
        tap("link:SELECT-1; menu:Yellow; link:SELECT-1; menu:Blue; link:SELECT-1; menu:Bookmark; link:SELECT-1; menu:Note; input:First");
        tap("restart; menu:Next page");
        String html = html();
        // After the restart, verse 1 carries the Blue background, not the Yellow one, with its
        // bookmark mark numbered 0.
        assertTrue(html.contains("<div class=\"v\" id=\"1\" style=\"background-color: #90caf9\"><a class=\"bookmark\" id=\"bookmark-0\" href=\"B-0\">"));
        assertTrue(html.contains("<a class=\"note\" href=\"N-1\">"));
        tap("link:N-1");
        assertEquals("First", dialog());
        // One highlight, one bookmark and one note make three, so the Blue colour replaced the
        // Yellow record instead of adding a second one.
        assertEquals(3, container().getHighlights().size() + container().getBookmarks().size() + container().getNotes().size());
    }
}
