/*
 * Tests what each kind of link in the page does when tapped. Notes and cross-references open
 * dialogs; references open a chapter and scroll to the verse. Glossary links switch collection at
 * an entry, pictures show in a dialog, verse links scroll, and web, mail and phone links start
 * intents. Most tests start on the installed content. `startWithGlossary` instead resets the
 * container and loads a two-collection definition with two small parsed books before starting.
 * Each `tap` replaces `controller`, which the helpers read.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.reader.ProgressScope;
import app.usfm.UsfmParser;

/**
 * Following the links in the page, from the start: notes, references, a link into
 * another collection, pictures, verses, and web, mail and phone links.
 */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

    ActivityController controller;

    Activity activity() {
        return (Activity) controller.get();
    }

    String html() {
        return Launcher.html(Launcher.webViews(activity()).get(0));
    }

    String script() {
        return shadowOf(Launcher.webViews(activity()).get(0)).getLastEvaluatedJavascript();
    }

    String dialog() {
        // Reads the latest alert dialog's message, where note and cross-reference texts appear.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    void tap(String... taps) throws Exception {
        controller = Launcher.tap(controller, taps);
    }

    /**
     * Starts on John, in a collection of the folder that holds john.png, beside a glossary of two
     * entries, one a page.
     */
    void startWithGlossary() throws Exception {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        // Resetting first leaves only the collections of the definition read next; all of this
        // must happen before `Launcher.start()`.
        app.getContainer().reset();
        app.getContentManager().readDefinition(Arrays.asList("\\string Menu_Next_Page Next page", "\\collection plans", "\\book JHN JHN.usfm John",
                "\\collection glossary", "\\book GLO GLO.usfm Glossary", "\\type glossary"));
        // Collections come in definition order: index 0 is "plans" with John, index 1 is
        // "glossary".
        List collections = app.getContainer().getBooks();
        // Chapter 1 of John holds an endnote (E-0), a reference to John 2:1 (R-0) and a picture
        // (I-0).
        new UsfmParser(app.getContainer()).parseBook(Arrays.asList("\\c 1",
                "\\p \\v 1 A\\fe + End.\\fe* \\xt John 2:1\\xt* \\fig Cana|src=\"john.png\"\\fig*", "\\c 2", "\\p \\v 1 B"),
                ((ProgressScope) collections.get(0)).getDefaultChapter());
        // Two entries, one per chapter: "Cana" in chapter 1 and "Word" in chapter 2.
        new UsfmParser(app.getContainer()).parseBook(Arrays.asList("\\c 1", "\\p \\k Cana\\k* A town.", "\\c 2", "\\p \\k Word\\k* The Logos."),
                ((ProgressScope) collections.get(1)).getDefaultChapter());
        controller = Launcher.start();
    }

    @Test
    public void aCrossReferenceShowsItsText() throws Exception {
        controller = Launcher.start();
        tap("menu:Next page", "link:X-0");
        assertEquals("1:1 John 2:1", dialog());
    }

    @Test
    public void theReferenceInACrossReferenceShowsItsChapterAtTheVerse() throws Exception {
        controller = Launcher.start();
        // "popup:R-0" taps the reference inside the dialog, which closes it; once the page has
        // loaded, its script scrolls to verse 1.
        tap("menu:Next page", "link:X-0", "popup:R-0");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("John 2", activity().getTitle());
        tap("loaded");
        assertTrue(script().endsWith("('1')"));
    }

    @Test
    public void aGlossaryLinkShowsThatCollectionAtTheEntry() throws Exception {
        startWithGlossary();
        // G-1-1 is collection 1, entry 1: "Word", the second entry, in chapter 2, hence "Glossary
        // 2".
        tap("link:G-1-1");
        assertEquals("Glossary 2", activity().getTitle());
        assertTrue(Launcher.text(html()).endsWith("Word The Logos."));
    }

    @Test
    public void aPictureShowsWhole() throws Exception {
        startWithGlossary();
        // The image source is prefixed with the collection's folder, "plans".
        assertTrue(html().contains("<a class=\"fig\" href=\"I-0\"><img src=\"plans/john.png\" alt=\"Cana\"></a>"));
        tap("link:I-0");
        assertNotNull(((ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getDrawable());
    }

    @Test
    public void aVerseLinkScrollsToTheVerse() throws Exception {
        controller = Launcher.start();
        // The page must have loaded before the verse link can scroll to verse 3.
        tap("menu:Next page", "loaded", "link:V-3");
        assertTrue(script().endsWith("('3')"));
    }

    @Test
    public void webAndMailLinksStartAViewAndPhoneLinksADial() throws Exception {
        controller = Launcher.start();
        assertTrue(html().contains("<a href=\"https://ebible.org/web/\">ebible.org</a>"));
        String[] links = {"https://ebible.org/web/", "mailto:john@example.org", "tel:+15550100"};
        for (String link : links) {
            tap("link:" + link);
            // `getNextStartedActivity` consumes the intent, so each pass checks only the intent
            // for its own link.
            Intent intent = shadowOf(activity()).getNextStartedActivity();
            // Only "tel:" links dial; web and mail links view.
            assertEquals(link.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
        }
    }

    @Test
    public void endnotesAndReferencesInTheTextLink() throws Exception {
        startWithGlossary();
        tap("link:E-0");
        assertEquals("End.", dialog());
        // The \xt marker in the text becomes an R-0 link wrapped in an "xt" span.
        assertTrue(html().contains("<span class=\"xt\"><a href=\"R-0\">John 2:1</a></span>"));
        tap("link:R-0");
        assertEquals("John 2", activity().getTitle());
    }

    @Test
    public void aLinkToNoCollectionOrPastTheEntriesChangesNothing() throws Exception {
        startWithGlossary();
        // G-2-0 names a third collection, which does not exist, and G-1-2 a third entry, past the
        // glossary's two; neither changes the title.
        tap("link:G-2-0", "link:G-1-2");
        assertEquals("John 1", activity().getTitle());
        // the book shown stays the one the menu turns
        tap("menu:Next page");
        assertEquals("John 2", activity().getTitle());
    }
}
