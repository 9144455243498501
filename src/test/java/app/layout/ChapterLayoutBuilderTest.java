/*
 * Builds one chapter page from a small definition and USFM text, then checks the HTML and the
 * note, cross-reference, reference and selection texts that the builder gives. setUp reads a
 * definition with one collection of Genesis and John, parses one chapter of John with headings, a
 * verse range, poetry lines and three kinds of notes, and keeps its first passage. The test that
 * reads the chapter content's notes builds the chapter first. The selection tests ask the builder
 * directly.
 */
package app.layout;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.position.SelectionSet;
import app.reader.AppContainer;
import app.reader.Chapter;
import app.reader.ChapterContent;
import app.reader.ContentManager;
import app.reader.Passage;
import app.reader.ProgressScope;
import app.usfm.UsfmParser;

@RunWith(RobolectricTestRunner.class)
public class ChapterLayoutBuilderTest {

    AppContainer container;
    ProgressScope scope;
    Chapter book;
    Passage chapter;
    ChapterLayoutBuilder builder;

    @Before
    public void setUp() {
        container = new AppContainer("test");
        // Verse numbers are a feature and are turned on, and span.wj has a red style that the page
        // should leave out.
        new ContentManager(RuntimeEnvironment.getApplication(), container).readDefinition(Arrays.asList(
                "\\feature has-verse-numbers", "\\config show-verse-numbers true", "\\style span.wj color: red",
                "\\collection c", "\\id C1", "\\book GEN GEN.usfm Genesis", "\\book JHN JHN.usfm John"));
        scope = container.getDefaultBook();
        book = scope.getChapter("JHN");
        // Verse 1 holds a footnote and a cross reference with three targets. Verses 2-4 form one
        // element, and verse 5 runs on into a q2 line.
        new UsfmParser(container).parseBook(Arrays.asList("\\c 1", "\\s1 One & <two>",
                "\\p \\v 1 A \\wj word\\wj*\\f + \\fr 1:1 \\ft Note.\\f* b\\x - \\xo 1:1 \\xt Genesis 1:2; 3:4; Exodus 1:1\\x*",
                "\\v 2-4 C", "\\q1 \\v 5 D", "\\q2 E", "\\s2 Two", "\\p \\v 6 F\\fe + End.\\fe*"), book);
        chapter = (Passage) book.getAllPassages().get(0);
        builder = new ChapterLayoutBuilder(container);
    }

    @Test
    public void chapterPageHasHeadingsVersesPiecesAndNoteLinks() {
        String html = builder.buildChapter(scope, book, chapter);
        // Heading text is escaped: "One & <two>" becomes "One &amp; &lt;two&gt;".
        assertTrue(html.contains("<div class=\"s1\" id=\"s1\">One &amp; &lt;two&gt;</div>"));
        assertTrue(html.contains("<div class=\"s2\" id=\"s2\">Two</div>"));
        assertTrue(html.contains("<div class=\"v\" id=\"1\"><span class=\"verse\">1</span> A <span class=\"wj\">word</span>"
                + "<a class=\"f\" href=\"F-0\">*</a> b<a class=\"x\" href=\"X-0\">\u2020</a></div>"));
        // The q2 line that continues verse 5 gets the id "5+1", the next piece of verse 5.
        assertTrue(html.contains("<div class=\"q2\"><div class=\"v\" id=\"5+1\">E</div>"));
        assertTrue(html.contains("<a class=\"fe\" href=\"E-0\">*</a>"));
        // the words of Jesus are red only when red letters are on
        assertFalse(html.contains("span.wj"));
        ChapterContent content = chapter.getContent();
        // Footnote 0, linked as F-0 in the page, keeps its fr and ft parts as spans. Endnote 0
        // keeps only ft.
        assertEquals("<span class=\"fr\">1:1</span> <span class=\"ft\">Note.</span>", content.getFootnote(0));
        assertEquals("<span class=\"ft\">End.</span>", content.getEndnote(0));
        // a book's name or none (this book) gives a reference link; an unknown book stays text
        assertEquals("<span class=\"xo\">1:1</span> <span class=\"xt\"><a href=\"R-0\">Genesis 1:2</a>; <a href=\"R-1\">3:4</a>; Exodus 1:1</span>",
                content.getCrossReference(0));
        // "Genesis 1:2" gives GEN|1|2, and "3:4" with no book name takes the current book, JHN.
        // "Exodus 1:1" names a book outside the definition, so it gets no R- number.
        assertEquals("GEN|1|2", content.getReference(0).getShareReference());
        assertEquals("JHN|3|4", content.getReference(1).getShareReference());
    }

    @Test
    public void crossReferenceNamesABookNotYetReadByItsHeading() {
        // the definition gives the assets' John no title: its "\\h" names it before its text is read
        container = new AppContainer("test");
        new ContentManager(RuntimeEnvironment.getApplication(), container).readDefinition(Arrays.asList(
                "\\collection books/C01", "\\book GEN GEN.usfm Genesis", "\\book JHN JHN.usfm"));
        // Genesis is parsed with a cross reference to John. John has never been parsed and has no
        // title from the definition.
        book = container.getDefaultBook().getChapter("GEN");
        new UsfmParser(container).parseBook(Arrays.asList("\\c 1", "\\p \\v 1 A\\x - \\xt John 1:2\\x*"), book);
        chapter = (Passage) book.getAllPassages().get(0);
        // The page must be built to fill the content that getCrossReference reads.
        new ChapterLayoutBuilder(container).buildChapter(container.getDefaultBook(), book, chapter);
        assertEquals("<span class=\"xt\"><a href=\"R-0\">John 1:2</a></span>", chapter.getContent().getCrossReference(0));
    }

    @Test
    public void selectionGivesItsReferenceAndText() {
        SelectionSet selection = new SelectionSet();
        selection.addElement("5");
        // The elements are added out of order and one of them is a range: "5" and "2-4" join into
        // 2-5.
        selection.addElement("2-4");
        // The token's book id is the collection id, C1. Its chapter id is the book, JHN.
        assertEquals("C1 JHN 1:2-5", shareForm(selection));
        // the verse runs on into the next paragraph; notes and markers are left out
        assertEquals("C D E", builder.getNoteText(scope, book, chapter, selection));
        selection.removeElement("2-4");
        selection.addElement("1");
        // 1 and 5 are not adjacent, so they are joined with a comma instead of a dash.
        assertEquals("C1 JHN 1:1,5", shareForm(selection));
        // The share text is the reference line and then the selected verses' text. The footnote
        // and cross-reference inside verse 1 are left out, giving "A word b D E".
        assertEquals("John 1:1,5\nA word b D E", builder.getShareText(scope, book, chapter, selection));
    }

    private String shareForm(SelectionSet selection) {
        app.reader.ProgressToken token = builder.getSelectionReference(scope, book, chapter, selection);
        // Formats a token as "book chapterId number:verses", e.g. "C1 JHN 1:2-5".
        return token.getBookId() + " " + token.getChapterId() + " " + token.getChapterNumber() + ":" + token.getVerses();
    }

    @Test
    public void verseInARangeIsFoundInItsElement() {
        // Verse 3 lies inside the element "2-4", so its id resolves to that element. Ids that name
        // an element, such as "5" or "s1", come back unchanged.
        assertEquals("2-4", chapter.resolveVerseId("3"));
        assertEquals("5", chapter.resolveVerseId("5"));
        assertEquals("s1", chapter.resolveVerseId("s1"));
    }
}
