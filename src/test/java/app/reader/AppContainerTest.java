/*
 * Tests the container on a definition of two collections that setUp writes out. C01 holds John,
 * with a notes supplement, and Acts. The second collection, read right to left, holds Romans.
 * setUp writes the USFM files under the app's files directory, reads the definition and loads all
 * three books. Each test therefore starts with John's introduction and chapters 1 to 3, of which
 * chapter 2 is empty. The tests cover lookup and code assignment, reference formatting and
 * sharing, paging through passages and supplements, current state and repeat mode, pane selection,
 * property and setting resolution, styles and settings, default content, and the USFM parser.
 */
package app.reader;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import config.AppSettings;
import config.BookSelection;
import layout.PaneMode;
import playback.RepeatMode;
import settingsui.SettingItem;
import settingsui.SettingsList;
import app.usfm.UsfmParser;

@RunWith(RobolectricTestRunner.class)
public class AppContainerTest {

  /**
   * A \\config line after a \\book applies to that book: show-border no on John and
   * audio-goto-next-chapter on Acts. A \\config line after a \\collection's header applies to the
   * collection. Lines before the first collection apply to all.
   */
  static final String DEFINITION = """
      \\name Test
      \\string Chapter_Introduction_Title Intro
      \\config settings-verse-numbers true
      \\config settings-show-border true
      \\config settings-text-size true
      \\config settings-theme true
      \\config verse-of-the-day true
      \\config daily-reminder true
      \\config text-size 20
      \\feature has-verse-numbers
      \\style body color: TextColor
      \\color Normal TextColor #000
      \\color Normal TextStyle1 #111
      \\color Dark TextColor #fff
      \\color Dark TextStyle1 #eee
      \\link-domain https://x.org/r
      \\border TOP PORTRAIT top.png
      \\collection c/one
      \\id C01
      \\title First Bible
      \\abbrev FB
      \\copyright-text Text one
      \\copyright-audio Audio one
      \\config ref-chapter-range-separator \u2013
      \\config text-styles wj nd
      \\book JHN JHN.usfm John
      \\config show-border no
      \\resource v.webm
      \\supplement JHNN JHNN.usfm Notes
      \\book ACT ACT.usfm Acts
      \\config audio-goto-next-chapter yes
      \\collection c/two
      \\direction rtl
      \\title \u062b\u0627\u0646\u064a
      \\copyright-text Text two
      \\config bc-allow-single-pane true
      \\book ROM ROM.usfm \u0631\u0648\u0645\u064a\u0629
      """;

  AppContainer c;
  ContentManager cm;
  AppSettings settings;
  ProgressScope c1, c2;
  Chapter jhn, notes, act;
  Passage intro, ch1, ch2, ch3;

  static void write(Context context, String path, String text) throws Exception {
    // Paths are relative to the app's files directory, and missing parent folders are created.
    File file = new File(context.getFilesDir(), path);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }

  @Before
  public void setUp() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Chapter 2 has a \\c and no verses, which makes it the empty chapter for the
    // hide-empty-chapters checks.
    write(context, "c/one/JHN.usfm", "\\id JHN\n\\h John\n\\mt1 Good News\n\\is About\n\\ip Intro text.\n\\c 1\n\\s1 Word 12\n\\p\n"
        + "\\v 1 One.\n\\q1 \\v 2 Two.\n\\v 3 Three.\n\\c 2\n\\c 3\n\\p\n\\v 1 Three one.\n");
    // The supplement has chapters 1 and 3 but no chapter 2.
    write(context, "c/one/JHNN.usfm", "\\id JHNN\n\\c 1\n\\p\n\\v 1 Note.\n\\c 3\n\\p\n\\v 1 Note three.\n");
    write(context, "c/one/ACT.usfm", "\\id ACT\n\\c 1\n\\p\n\\v 1 Acts one.\n");
    write(context, "c/two/ROM.usfm", "\\id ROM\n\\c 1\n\\p\n\\v 1 Rom one.\n");
    c = new AppContainer("test");
    cm = new ContentManager(context, c);
    cm.readDefinition(Arrays.asList(DEFINITION.split("\n")));
    settings = c.getSettings();
    c1 = c.findBook("C01");
    // The second collection has no \\id, so it is found by its position.
    c2 = (ProgressScope)c.getBooks().get(1);
    jhn = c1.getChapter("JHN");
    act = c1.getChapter("ACT");
    cm.loadBook(c1, jhn);
    cm.loadBook(c1, act);
    cm.loadBook(c2, c2.getChapter("ROM"));
    // The notes are John's first supplement.
    notes = (Chapter)c1.getSupplements(jhn).get(0);
    intro = jhn.getIntroPassage();
    ch1 = jhn.findPassage("1");
    ch2 = jhn.findPassage("2");
    ch3 = jhn.findPassage("3");
  }

  @Test
  public void findsCollectionsAndAssignsCodes() {
    // Ids match regardless of case, and the abbreviation finds a collection as well as the title
    // does.
    assertSame(c1, c.findBook("c01"));
    assertSame(c1, c.findBookWithTitle("FB"));
    assertSame(c2, c.findBookWithTitle("\u062b\u0627\u0646\u064a"));
    assertSame(c1, c.findBookOf(act));
    assertSame(c2, c.findBookContaining("ROM"));
    assertEquals("C02", c2.getId());
    // A code that is taken is skipped.
    c.addBook("x").setId("C04");
    // y gets C05, not C04, which x already holds.
    ProgressScope y = c.addBook("y");
    c.assignBookCodes();
    assertEquals("C05", y.getId());
    assertSame(y, c.findBook("c05"));
  }

  @Test
  public void formatsAndResolvesReferences() {
    assertEquals("John 3:16", c.formatReference(c1, new ProgressToken("JHN 3:16")));
    // Chapter 0 is the introduction, named by the Chapter_Introduction_Title string, "Intro".
    assertEquals("John Intro", c.formatReference(c1, new ProgressToken("C01 JHN 0")));
    // A range that crosses chapters joins its ends with the HTML entity &#8211;.
    assertEquals("John 3:16&#8211;4:2", c.formatReference(c1, new ProgressToken("JHN 3:16-4:2")));
    // In the right-to-left collection, a U+200F mark follows the chapter number and the first
    // verse number.
    assertEquals(" \u0631\u0648\u0645\u064a\u0629 1\u200f:2\u200f-3", c.formatReference(c2, new ProgressToken("ROM 1:2-3")));
    // Without a collection id the book is read from the collection that holds it.
    assertSame(c2.getChapter("ROM"), c.resolveReference(new ProgressToken("ROM 1")));
    assertSame(jhn, c.resolveReference(new ProgressToken("C01 JHN 1")));
    // The token names C02, which does not hold John, so nothing is found.
    assertNull(c.resolveReference(new ProgressToken("C02 JHN 1")));
  }

  @Test
  public void sharesReferences() {
    // The link-domain is followed by ref=BOOK/chapter/verse, whether the token has a collection
    // prefix or the bar form.
    assertEquals("https://x.org/r?ref=JHN/3/16", c.buildShareUrl(new ProgressToken("C01 JHN 3:16")));
    assertEquals("https://x.org/r?ref=JHN/3/16", c.buildShareUrl(new ProgressToken("JHN|3|16")));
    // Chapter 0 has no share link and gives "".
    assertEquals("", c.buildShareUrl(new ProgressToken("JHN 0")));
    // A book file's title is name/collection-book-file. Any other resource gives name/file only.
    assertEquals("Test/C01-JHN-JHN.usfm", c.buildShareTitle("JHN.usfm", c1, jhn));
    assertEquals("Test/v.webm", c.buildShareTitle("v.webm", c1, act));
  }

  static Passage passage(ChapterPassage page) {
    return page.getPassage();
  }

  @Test
  public void stepsThroughBooks() {
    assertSame(ch1, passage(c.findNextPassage(c1, jhn, intro)));
    assertSame(ch2, passage(c.findNextPassage(c1, jhn, ch1)));
    // After John's last chapter, the next page is the first passage of Acts. Going back from Acts'
    // first passage gives John 3.
    ChapterPassage next = c.findNextPassage(c1, jhn, ch3);
    assertSame(act, next.getChapter());
    assertSame(act.getFirstPassage(), next.getPassage());
    assertSame(intro, passage(c.findPreviousPassage(c1, jhn, ch1)));
    assertSame(ch3, passage(c.findPreviousPassage(c1, act, act.getFirstPassage())));
    assertTrue(c.isLastPassage(jhn, ch3));
    assertFalse(c.isLastPassage(jhn, ch1));
    // John counts 3 passages, chapters 1 to 3, without its introduction.
    assertEquals(3, c.countPassages(jhn));
    // Supplement pages: the chapter with the same number, none when it lacks it.
    ChapterPassage page = c.findPageAt(c1, jhn, ch3, 1);
    // Tab 1 is the supplement tab. The page has the supplement's chapter with the same number, 3.
    assertSame(notes, page.getChapter());
    assertEquals("3", page.getPassage().getId());
    // The notes have no chapter 2, so the page comes back with a null passage.
    assertNull(c.findPageAt(c1, jhn, ch2, 1).getPassage());
    assertSame(jhn, c.findPageAt(c1, jhn, ch2, 0).getChapter());
    // Hiding empty chapters.
    settings.getPreferences().putBoolean("hide-empty-chapters", true);
    // The chapter states are cleared after the preference is set, so the counts are made again
    // with it.
    c.clearChapterStates();
    // With empty chapters hidden, John counts 2, and the step from chapter 1 goes straight to
    // chapter 3.
    assertEquals(2, c.countPassages(jhn));
    assertSame(ch3, passage(c.findNextPassage(c1, jhn, ch1)));
    c.setCurrentChapter(jhn);
    assertSame(intro, c.getEffectivePassage());
  }

  @Test
  public void currentBookChapterAndRepeatMode() {
    // Only Acts has audio-goto-next-chapter in the definition.
    assertFalse(c.isAudioAutoNextChapter(jhn));
    assertTrue(c.isAudioAutoNextChapter(act));
    Passage acts1 = act.getFirstPassage();
    assertEquals(RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE, c.getRepeatMode(jhn, ch1));
    assertEquals(RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE, c.getRepeatMode(act, acts1));
    settings.getPreferences().putBoolean("book-swipe-between-books", true);
    // book-swipe-between-books turns Acts' continuing mode back to stopping at the end of the
    // page.
    assertEquals(RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE, c.getRepeatMode(act, acts1));
    settings.getPreferences().putBoolean("audio-goto-next-book", true);
    settings.setRepeatMode(RepeatMode.REPEAT_SELECTION);
    c.setCurrentChapter(act);
    c.setCurrentPassage(acts1);
    assertSame(acts1, c.getCurrentPassage());
    // The stored mode reads REPEAT_OFF_CONTINUE_TO_NEXT_PAGE, not the REPEAT_SELECTION that was
    // passed in.
    assertEquals("REPEAT_OFF_CONTINUE_TO_NEXT_PAGE", settings.getPreferences().getString("repeat-mode", null));
    // A supplement stands for its book, and its chapters for the book's (on a supplement page).
    c.setCurrentChapter(notes);
    // The supplement stands for its book as the current chapter.
    assertSame(jhn, c.getCurrentChapter());
    c.setTabIndex(0, 1);
    c.setCurrentPassage(notes.findPassage("3"));
    // On the supplement tab, the notes' chapter 3 is taken as John's chapter 3.
    assertSame(ch3, c.getCurrentPassage());
  }

  @Test
  public void choosesCollectionsForPanes() {
    // In single-pane mode, only the first collection is selected.
    assertEquals(Arrays.asList(c1), c.getSelectedBooks());
    settings.setPaneMode(PaneMode.TWO_PANE);
    c.applySelection();
    assertEquals(Arrays.asList(c1, c2), c.getSelectedBooks());
    BookSelection selection = settings.getBookSelections().getSelection(PaneMode.TWO_PANE);
    selection.getEntries().addBookId("C02");
    c.applyBookSelection(selection);
    // With C02 added to the two-pane selection's entries, both panes get the second collection.
    assertEquals(Arrays.asList(c2, c2), c.getSelectedBooks());
    ProgressScope[] panes = {c1, c1};
    // Pane 0 keeps c1, so pane 1 is given the other collection and the call reports a change.
    assertTrue(c.rebalanceBooks(panes, 0));
    assertArrayEquals(new ProgressScope[] {c1, c2}, panes);
    c.switchToSinglePane(c2);
    assertEquals(PaneMode.SINGLE_PANE, settings.getPaneMode());
    assertEquals(Arrays.asList(c2), c.getSelectedBooks());
    // The current version is the right-to-left collection, so its layout is right aligned.
    assertTrue(settings.getCurrentVersion().getLayout().isRightAligned());
  }

  @Test
  public void resolvesCopyright() {
    assertEquals("Text one\n\nAudio one\n\nText two", c.resolveProperty("copyright-all"));
    assertEquals("Text oneText two", c.resolveProperty("copyright-text"));
    // A ":id" suffix picks one collection regardless of case. An unknown id gives "".
    assertEquals("Audio one", c.resolveProperty("copyright-audio:C01"));
    assertEquals("Text two", c.resolveProperty("copyright-text:c02"));
    assertEquals("", c.resolveProperty("copyright-images:C09"));
    // A plain config key resolves to its value.
    assertEquals("20", c.resolveProperty("text-size"));
  }

  static String tags(List elements) {
    StringBuilder sb = new StringBuilder();
    // Joins the elements' tags with single spaces, e.g. "q1 v".
    for (Object e : elements) sb.append(((PassageElement)e).getTag()).append(' ');
    return sb.toString().trim();
  }

  @Test
  public void versesStylesAlphabetMediaNotificationsBordersSettings() {
    // A poetry line just before the range is kept; a verse marker is not.
    assertEquals("q1 v", tags(c.collectVerses(ch1, 2, 2)));
    // Verse 3 has no poetry line before it, so only its verse element is collected.
    assertEquals("v", tags(c.collectVerses(ch1, 3, 3)));
    c.registerTextStyles();
    assertEquals(2, settings.getTextStyles().size());
    // wj takes the TextStyle1 colours, so its Dark value is #eee.
    assertEquals("#eee", settings.getTextStyles().findStyle("wj").getValue("Dark"));
    char[] alphabet = c.buildSearchAlphabet(c1).toCharArray();
    // The letters are sorted so the check does not depend on the order they were found in.
    Arrays.sort(alphabet);
    assertEquals(" 12", new String(alphabet));
    assertTrue(c.hasWebmMedia());
    assertEquals(Arrays.asList("Notification_Reason_Verse_Of_The_Day", "Notification_Reason_Daily_Reminders"), c.getNotificationReasons());
    // John's book-level "show-border no" hides the border on chapter 1 but not on the
    // introduction. Acts keeps it until the border-enabled preference turns it off.
    assertFalse(c.showBorder(jhn, ch1));
    assertTrue(c.showBorder(jhn, intro));
    assertTrue(c.showBorder(act, null));
    settings.getPreferences().putBoolean("border-enabled", false);
    assertFalse(c.showBorder(act, null));
    // A book-level value wins over the collection's. With no book, a collection falls back to the
    // global value.
    assertEquals("no", c.resolveSetting(c1, jhn, "show-border"));
    assertEquals("\u2013", c.resolveSetting(c1, act, "ref-chapter-range-separator"));
    assertEquals("20", c.resolveSetting(c2, null, "text-size"));
  }

  @Test
  public void buildsSettingsThatTheSettingsRead() {
    SettingsList list = new SettingsList();
    // Each settings-* line adds one item in definition order: verse numbers, border, text size and
    // theme.
    c.buildSettings(list);
    StringBuilder keys = new StringBuilder();
    for (Object item : list) keys.append(((SettingItem)item).getKey()).append(' ');
    assertEquals("verse-numbers border-enabled text-size theme", keys.toString().trim());
    assertEquals(20, settings.getFontSize());
    settings.getPreferences().putString("text-size", "24");
    settings.increaseFontSize();
    // The stored "24" is read, and one increase gives 28.
    assertEquals(28, settings.getFontSize());
    // TextColor in the body style resolves to the Normal theme's colour. After the theme is set to
    // Dark, it resolves to the Dark colour.
    assertEquals("#000", settings.getStyleValue("body", "color"));
    settings.getPreferences().putString("theme", "Dark");
    assertTrue(settings.isDarkTheme());
    assertEquals("#fff", settings.getStyleValue("body", "color"));
  }

  @Test
  public void loadsTheDefaultContentAndPrefersTheSavedCopy() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    AppContainer app = new AppContainer("app");
    ContentManager manager = new ContentManager(context, app);
    manager.load();
    ProgressScope scope = app.getFirstSelectedBook();
    Chapter book = scope.getChapter("JHN");
    // The default content lists John but has not parsed it until loadBook.
    assertFalse(book.isLoaded());
    manager.loadBook(scope, book);
    assertEquals("John", book.getTitle());
    assertEquals("The Good News According to John", book.getHeading());
    assertEquals("Introduction", book.getIntroPassage().getTitle());
    assertEquals(2, app.countPassages(book));
    assertEquals(Arrays.asList("The Word became flesh", "The wedding at Cana"), book.getSubheadings());
    assertEquals("John 1:1&#8211;2:1", app.formatReference(scope, new ProgressToken("JHN 1:1-2:1")));
    // The first passage's fourth marker line ends with a footnote and a cross reference to John
    // 2:1.
    MarkerLine verse = (MarkerLine)book.getFirstPassage().getMarkerLines().get(3);
    assertTrue(verse.getText().endsWith("\\f*\\x - \\xo 1:1 \\xt John 2:1\\x*"));
    assertEquals("q1 v", tags(app.collectVerses(book.getFirstPassage(), 5, 5)));
    assertEquals("#ffffff", app.getSettings().getBackgroundColor());
    // A copy under books/C01 in the files directory is read in place of the default on the next
    // load.
    write(context, "books/C01/JHN.usfm", "\\id JHN\n\\h Jean\n\\c 1\n\\v 1 Au commencement.\n");
    manager.loadBook(scope, book);
    assertEquals("Jean", book.getTitle());
    // The copy has no introduction, so the reloaded book has none.
    assertFalse(book.hasIntroPassage());
  }

  @Test
  public void parsesMarkerLinesAndRereadsAChapter() {
    Chapter book = new Chapter("MRK", "MRK.usfm");
    UsfmParser parser = new UsfmParser(c);
    // The leading byte-order mark is dropped, and the unmarked "continued" line joins verse 2.
    parser.parseBook(Arrays.asList("\uFEFF\\id MRK Mark", "\\c 1", "\\p \\v 1 One \\wj word\\wj* \\v 2 Two", "continued"), book);
    Passage first = book.getFirstPassage();
    assertEquals("c p v v", tags(first.getElements()));
    MarkerLine v2 = (MarkerLine)first.getMarkerLines().get(3);
    assertEquals("2 Two continued", v2.getContent());
    // Character markers such as \\wj stay inside the line's text.
    assertEquals("One \\wj word\\wj*", ((MarkerLine)first.getMarkerLines().get(2)).getText());
    assertEquals("MRK", ((MarkerLine)book.getHeaderLines().get(0)).getArgument());
    // parseChapter reads the chapter again into the same passage object: the title comes from \\h
    // and the old elements are replaced.
    parser.parseChapter(Arrays.asList("\\h Mark", "\\c 1", "\\v 1 New"), book, first);
    assertSame(first, book.getFirstPassage());
    assertEquals("Mark", book.getTitle());
    assertEquals("c v", tags(first.getElements()));
  }

}
