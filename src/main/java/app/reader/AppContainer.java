package app.reader;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import annotations.HighlightList;
import annotations.NoteList;
import app.annotations.AnnotationType;
import app.plan.PlanItemRef;
import caching.ContentCache;
import config.AppSettings;
import config.BookSelection;
import config.BookSelectionEntry;
import config.DisplayMode;
import config.StyleColors;
import core.BaseContainer;
import core.BaseSettings;
import formatting.ElementStyle;
import formatting.StyleCategory;
import layout.PaneMode;
import model.Config;
import model.ContainerCallback;
import model.PlanRegistry;
import model.PropertySet;
import model.Resource;
import model.Title;
import model.TraversalContext;
import model.TraversalResult;
import model.TraversalVisitor;
import navigation.HistoryList;
import playback.BookmarkList;
import playback.RepeatMode;
import settingsui.SettingItem;
import settingsui.SettingType;
import settingsui.SettingsList;
import sharing.Link;
import sharing.LinkService;
import sharing.LinkType;
import textstyles.ColorTheme;
import textstyles.TextStyle;
import textstyles.TextStyleList;
import util.StringHelper;

/**
 * Holds the loaded books and the reader state (selected books, current chapter and passage, search
 * text). Book lookups go through the abbreviation table first and then fall back to a linear scan
 * of the book list.
 */
public class AppContainer extends BaseContainer {

  private final AppSettings settings;
  private NoteList notes;
  private BookmarkList bookmarks;
  private HighlightList highlights;
  private final List books;
  private final Map booksByAbbrev;

  private List selectedBooks;
  private Chapter currentChapter;
  private Passage currentPassage;
  private String searchText;
  private ContainerCallback callback = null;
  private ContentCache cache = null;
  private boolean autoAdvance;
  private List verseOfDayBooks;
  private final HistoryList history;
  private final PlanRegistry plans = new PlanRegistry();
  private final PlanItemRef planProgress = new PlanItemRef();
  private String targetVerse;
  private boolean editing;
  
  public AppContainer(String name) {

    // Create instance variables.
    this.settings = new AppSettings(name);
    this.books = new ArrayList();
    this.booksByAbbrev = new HashMap();
    this.history = new HistoryList();
    // reset() clears the book list and the abbreviation table, so both must be created before it
    // is called.
    this.reset();
    
  }

  /**
   * Collects the books whose bc-allow-verse-of-the-day property is set, i.e. the books
   * that can be used for the verse of the day.
   */
  private List findVerseOfDayBooks() {

    List result = new ArrayList();
    Iterator bi = this.getBooks().iterator();
    while (bi.hasNext()) {

      // Get a book, and check to see if it is able to have a verse of the day.
      ProgressScope book = (ProgressScope)bi.next();
      if (book.getConfig().getBoolean("bc-allow-verse-of-the-day")) result.add(book);
      
    }

    return result;
    
  }

  private boolean allMultiPane(ProgressScope[] books) {

    boolean result = true;
    for (ProgressScope book : books) {
      if (book != null) {
        if (result && this.isMultiPaneBook(book)) result = true; else result = false;
      }
    }
    
    return result;
    
  }

  /**
   * The first book that reports a match wins. The result is null when no book matches.
   */
  private Chapter resolveChapter(Chapter chapter) {

    Chapter result = null;
    Iterator bi = this.getBooks().iterator();
    while (bi.hasNext()) {
      ProgressScope book = (ProgressScope)bi.next();
      result = book.findMatchingChapter(chapter);
      if (result != null) break;
    }

    return result;
    
  }

  private Passage resolvePassage(Passage passage) {

    Passage result = null;
    Iterator bi = this.getBooks().iterator();
    while (bi.hasNext()) {
      ProgressScope book = (ProgressScope)bi.next();
      result = book.findMatchingPassage(passage);
      if (result != null) break;
    }

    return result;

  }

  /**
   * A null book is never treated as a multi-pane book. A book counts as one only when
   * bc-allow-single-pane is not set.
   */
  private boolean isMultiPaneBook(ProgressScope book) {
    return book != null && !book.getConfig().getBoolean("bc-allow-single-pane");
  }

  /**
   * Replaces em and en dashes with HTML numeric entities, e.g. "1–3" becomes "1&#8211;3".
   */
  private String escapeDashes(String s) {
    return s.replace("\u2014", "&#8212;").replace("\u2013", "&#8211;");
  }

  /**
   * Builds a key from the ids, e.g. book "MAT" and chapter "5" give "MAT-5-", the book alone gives
   * "MAT-", and no book gives "". A chapter without a book also gives "".
   */
  public static String referenceKey(ProgressScope book, Chapter chapter) {
    if (book == null || chapter == null) {
      if (book != null) 
        return book.getId() + "-";
      else
        return "";
    } else {
      return book.getId() + "-" + chapter.getId() + "-";
    }
  }

  private void addCharacters(String s, Set characters) {

    // Add each single character of the value to the set of characters.
    for (int i = 0; i < s.length(); i++) {
      // Each entry is one UTF-16 code unit, so a character outside the Basic Multilingual Plane is
      // added as two separate halves.
      characters.add(s.substring(i, i + 1));
    }

  }

  private void appendCopyright(StringBuilder sb, ProgressScope book, String type) {

    // Get the copyright values of the book and append the ones that are set
    // to the string builder.
    PropertySet properties = book.getPropertySet();
    String copyrightText = properties.getValue("copyright-text");
    String copyrightAudio = properties.getValue("copyright-audio");
    String copyrightImages = properties.getValue("copyright-images");

    // Only "all" separates values with a blank line. It checks the shared builder, so it also
    // separates values from earlier books. The single types append the value as it is, and an
    // unknown type appends nothing.
    if (type.equals("all")) {
      if (StringHelper.isNotEmpty(copyrightText)) {
        if (sb.length() > 0) sb.append("\n\n");
        sb.append(copyrightText);
      }
      if (StringHelper.isNotEmpty(copyrightAudio)) {
        if (sb.length() > 0) sb.append("\n\n");
        sb.append(copyrightAudio);
      }
      if (StringHelper.isNotEmpty(copyrightImages)) {
        if (sb.length() > 0) sb.append("\n\n");
        sb.append(copyrightImages);
      }
    } else if (type.equals("text")) {
      if (StringHelper.isNotEmpty(copyrightText)) sb.append(copyrightText);
    } else if (type.equals("audio")) {
      if (StringHelper.isNotEmpty(copyrightAudio)) sb.append(copyrightAudio);
    } else if (type.equals("images")) {
      if (StringHelper.isNotEmpty(copyrightImages)) sb.append(copyrightImages);
    }

  }

  /**
   * Count the occurrences of a book in the array of books.
   */
  private int countOccurrences(ProgressScope[] books, ProgressScope book) {

    int result = 0;
    for (ProgressScope value : books) {
      if (book == value) result++;
    }

    return result;

  }

  /**
   * Searches the array of books to see if there is any book that occurs more
   * than one time in the array.
   */
  private boolean hasDuplicates(ProgressScope[] books) {

    boolean result = false;
    for (ProgressScope book : books) {
      // Entries are compared by identity, so two null positions also count as a duplicate. The
      // check is quadratic in the array length.
      if (this.countOccurrences(books, book) > 1) {
        result = true;
        break;
      }
    }

    return result;

  }

  /**
   * Clear the state of every chapter and of the supplements of every chapter.
   */
  public void clearChapterStates() {

    // Iterate through all of the chapters, and clear any states associated with the chapter.
    Iterator bi = this.getBooks().iterator();
    while (bi.hasNext()) {

      // Get the book.
      ProgressScope book = (ProgressScope)bi.next();

      // Get all of the chapters of the book.
      Iterator ci = book.getChapters().iterator();
      while (ci.hasNext()) {

        // Get the chapter.
        Chapter chapter = (Chapter)ci.next();
        chapter.clearState();

        // Get the supplements to the chapter.
        AbstractCollection supplements = book.getSupplements(chapter);
        // A chapter without supplements yields null here rather than an empty collection.
        if (supplements != null) {

          // Process the supplements and clear their states as well.
          Iterator si = supplements.iterator();
          while (si.hasNext()) {
            Chapter supplement = (Chapter)si.next();
            supplement.clearState();
          }
          
        }

      }

    }

  }

  /**
   * Returns true when there is at least one chapter and all chapters of all books are highlighted.
   */
  public boolean allChaptersHighlighted() {

    boolean result = false;
    boolean exit = false;

    Iterator bi = books.iterator();
    while (bi.hasNext()) {
      ProgressScope book = (ProgressScope)bi.next();
      Iterator ci = book.getChapters().iterator();
      while (ci.hasNext()) {
        Chapter chapter = (Chapter)ci.next();
        if (!chapter.isHighlighted()) {
          result = false;
          exit = true;
          break;
        }
        result = true;
      }
      if (exit) break;
    }

    // result is only set once a chapter has been seen, so books without any chapters give false.
    if (result && !exit) return true; else return false;

  }

  /**
   * Find a resource in the resources of the current chapter.  If the chapter is undefined,
   * has no resources of its own or the resource is not found there, the resource is
   * looked up in the container's resources.
   */
  public Resource findResource(String path, Chapter current) {

    Resource result = null;

    // The chapter's own resources win over the container's for the same path.
    if (current != null && current.hasResources()) result = current.getResourceManager().findResource(path);
    if (result == null) return this.getResourceManager().findResource(path);

    return result;

  }

  public boolean hasHighlights() {
    return this.highlights != null && !this.highlights.isEmpty();
  }

  public ProgressScope findBook(String abbrev) {
    return this.findBookByAbbrev(abbrev);
  }

  public boolean hasBookmarks() {
    return this.bookmarks != null && !this.bookmarks.isEmpty();
  }

  public ProgressScope findBookWithTitle(String title) {

    ProgressScope result = null;

    // Iterate through the books, and look for the specified title.  This CAN return null.
    Iterator i = this.books.iterator();
    while (i.hasNext()) {

      // Get the book, and search its titles for a match.
      ProgressScope book = (ProgressScope)i.next();
      Iterator ti = book.getTitles().iterator();
      while (ti.hasNext()) {
        Title t = (Title)ti.next();
        String t_title = t.getText();
        if (t_title.equals(title)) {
          result = book;
          break;
        }
      }

      // Not found yet?  Check the collection titles.
      if (result == null) {

        ti = book.getCollectionTitles().iterator();
        while (ti.hasNext()) {
          Title t = (Title)ti.next();
          String t_title = t.getText();
          if (t_title.equals(title)) {
            result = book;
            break;
          }    
        }
        
      }

    }

    return result;

  }

  public boolean hasVerseOfDayBooks() {
    return this.verseOfDayBooks != null && !this.verseOfDayBooks.isEmpty();
  }

  public ProgressScope findBookOf(Chapter chapter) {

    ProgressScope result = null;

    // A null chapter gives null without scanning the books.
    if (chapter != null) {
      Iterator bi = this.getBooks().iterator();
      while (bi.hasNext()) {
        ProgressScope book = (ProgressScope)bi.next();
        if (book.containsChapter(chapter)) {
          result = book;
          break;
        }
      }
    }

    return result;

  }

  public boolean hasVerseNumbers() {
    return this.getSettings().hasFeature("has-verse-numbers");
  }

  /**
   * Find a book by its abbreviation.  The abbreviation is first looked up in uppercase in the
   * table of abbreviations, and then compared ignoring case against all books.
   */
  public ProgressScope findBookByAbbrev(String abbrev) {

    ProgressScope result = null;

    // If there is an abbreviation specified, we will attempt to locate it in the internal
    // table of abbreviations.
    if (StringHelper.isNotEmpty(abbrev)) {
      // The table is keyed by upper-cased id. The case-insensitive scan below still finds books
      // that are missing from the table.
      result = (ProgressScope)booksByAbbrev.get(abbrev.toUpperCase());
      if (result == null) {
        Iterator i = books.iterator();
        while (i.hasNext()) {
          ProgressScope book = (ProgressScope)i.next();
          if (book.getId().equalsIgnoreCase(abbrev)) {
            result = book;
            break;
          }
        }
      }
    }

    return result;

  }

  public boolean hasWebmMedia() {

    // A one-element array lets the anonymous visitor set the flag, since it can only capture
    // effectively final locals.
    boolean result[] = new boolean[1];
    result[0] = false;

    // Traverse the content of all of the loaded books and look for a media file of type webm.
    // If one is found, the flag is set to true.
    this.traverseBooks(new TraversalVisitor() {

      @Override
      public TraversalResult visit(Object c, TraversalContext ctx) {
        return this.visitResource((Resource)c, ctx);
      }

      @Override
      public TraversalResult visitFailed(Object c, TraversalContext ctx, IOException e) {
        return this.visitResourceFailed((Resource)c, ctx, e);
      }

      public TraversalResult visitResource(Resource r, TraversalContext ctx) {
        String type = StringHelper.getExtension(r.getPath());
        // The traversal is not stopped on the first match. Every resource is visited, and failed
        // visits are ignored.
        if (type.equalsIgnoreCase("webm")) result[0] = true;
        return TraversalResult.CONTINUE;
      }

      public TraversalResult visitResourceFailed(Resource r, TraversalContext ctx, IOException e) { 
        return TraversalResult.CONTINUE; 
      }

    }, new TraversalState());

    return result[0];

  }

  public List getBooks() {
    return this.books;
  }

  public void applySelection() {
    PaneMode mode = this.getSettings().getPaneMode();
    // Uses the stored selection for the current pane mode, and so also clears the chapter states.
    this.applyBookSelection(this.getSettings().getBookSelections().getSelection(mode));
  }

  public void resetVerseOfDayBooks() {
    // Leaves an empty list, which hasVerseOfDayBooks reports the same as null.
    this.verseOfDayBooks = new ArrayList();
  }

  @Override
  protected String resolveProperty(String key) {

    String result = super.resolveProperty(key);

    // The copyright properties are resolved from the loaded books.  A property of the form
    // copyright-type:abbrev resolves against the given book, copyright-type against all books.
    if (key.startsWith("copyright")) {
      Pattern p = Pattern.compile("copyright-(\\w*)(?::(.*))?");
      Matcher matcher = p.matcher(key);
      if (matcher.find()) {

        // Determine what type of copyright is being requested.
        String type = matcher.group(1);
        String abbrev = matcher.group(2);
        if (StringHelper.isNotEmpty(type)) {

          StringBuilder sb = new StringBuilder();
          if (StringHelper.isNotEmpty(abbrev)) {
            ProgressScope book = this.findBook(abbrev);
            if (book != null) this.appendCopyright(sb, book, type);
          } else {
            Iterator i = this.books.iterator();
            while (i.hasNext()) {
              ProgressScope book = (ProgressScope)i.next();
              this.appendCopyright(sb, book, type);
            }
          }

          // Take the final result and place it into the property.
          result = sb.toString();

        }

      }
    }

    return result;

  }

  public Chapter resolveReference(ProgressToken range) {

    Chapter result = null;
    if (range.hasBookId()) {
      ProgressScope book = this.findBookByAbbrev(range.getBookId());
      if (book != null) result = book.getChapter(range.getChapterId());
    } else {
      ProgressScope book = this.findBookContaining(range.getChapterId());
      if (book != null) result = book.getChapter(range.getChapterId());
    }

    return result;

  }

  public int countPassages(Chapter chapter) {

    List passages = this.getPassages(chapter);
    // May load the chapter's passages as a side effect.
    return passages != null ? passages.size() : 0;

  }

  public boolean isAudioAutoNextChapter(Chapter chapter) {
    
    // Determine if the audio goes to the next chapter.  The chapter can override
    // this setting with yes or no.
    boolean result = this.getSettings().isEnabled("audio-goto-next-chapter");
    if (chapter != null) {
      String prop = chapter.getConfig().getString("audio-goto-next-chapter");
      if (prop != null) {
        // Values other than "yes" and "no" leave the global setting in place.
        if (prop.equals("yes")) result = true; else if (prop.equals("no")) result = false;
      }
    }

    return result;

  }

  /**
   * Obtain the list of passages of a chapter, loading them if the chapter has none yet.
   */
  public List getPassages(Chapter chapter) {

    List result = null;
    if (chapter != null) {

      result = chapter.getPassages();
      // Loading stores the list on the chapter, so later calls reuse it.
      if (result == null) result = this.loadPassages(chapter);

    }

    return result;

  }

  public boolean isAudioGotoNext(Chapter chapter) {

    return this.isAudioAutoNextChapter(chapter);

  }

  @Override
  protected boolean hasHighlightedContent() {

    return super.hasHighlightedContent() || this.hasAnyHighlight();

  }

  public AppSettings getSettings() {
    return this.settings;
  }

  public boolean hasBookAbbrev(String abbrev) {
    if (StringHelper.isNotEmpty(abbrev)) {
      Iterator i = books.iterator();
      while (i.hasNext()) {
        ProgressScope book = (ProgressScope)i.next();
        if (book.getId().equalsIgnoreCase(abbrev)) return true;
      }
    }
    
    return false;
  }

  public HistoryList getHistory() {
    return this.history;
  }

  /**
   * Determine whether the border is shown for a chapter and passage.  The chapter can override
   * the global setting with yes/true or no/false.
   */
  public boolean showBorder(Chapter chapter, Passage passage) {

    // Obtain the global setting of show border, which is used when the chapter does
    // not override it.
    boolean result = this.isBorderShown();

    if (chapter != null) {

      // Intro passages use their own key.
      boolean intro = passage != null && passage.isIntro();
      String key = intro ? "show-border-intro" : "show-border";

      // An unknown setting is ignored.
      String s = chapter.getConfig().getString(key);
      // Values other than yes/true/no/false are ignored, so the global setting stays in effect.
      if (StringHelper.isNotEmpty(s)) {
        if (s.equals("yes") || s.equals("true")) result = true;
        else if (s.equals("no") || s.equals("false")) result = false;
      }

    }

    return result;

  }

  public ChapterPassage findPageAt(ProgressScope book, Chapter chapter, Passage passage, int page) {

    // page is 1-based into the supplements, and 0 keeps the main chapter. A page beyond the
    // supplements keeps the chapter and passage unchanged. A negative page passes the size check
    // and makes get(page - 1) throw.
    if (page != 0) {
      ChapterList supplements = book.getSupplements(chapter);
      if (supplements != null && supplements.size() >= page) {
        Chapter supplement = (Chapter)supplements.get(page - 1);
        if (passage == null || passage.isIntro())
          passage = supplement.getIntroPassage();
        else 
          passage = supplement.findPassage(passage.getId());
        // When the passage cannot be matched and the supplement has exactly one passage, that
        // passage is used.
        if (passage == null && supplement.getAllPassages().size() == 1) passage = supplement.getFirstPassage();
        chapter = supplement;
      }
    }

    return new ChapterPassage(chapter, passage);

  }

  public boolean isAutoAdvance() {
    return this.autoAdvance;
  }

  public boolean hasNotes() {
    return this.notes != null && this.notes.getActiveNote() != null;
  }

  @Override
  protected void buildSettings(SettingsList views) {

    AppSettings settings = this.getSettings();
    Config config = settings.getConfig();
    // Most text display and notification options need Bible text. allow carries that check.
    boolean allow = settings.hasBibleText();

    // Clear all of the views in the collection before building the settings list.
    views.clear();

    // Text display.

    boolean hasVerses = this.hasVerseNumbers();
    if (config.getBoolean("settings-verse-numbers") && allow && hasVerses) {
      SettingItem s = views.addSetting(SettingType.CHECKBOX);
      s.setCategory("Settings_Category_Text_Display");
      s.setTitle("Settings_Verse_Numbers");
      s.setKey("verse-numbers");
      s.setDefaultChecked(config.getBoolean("show-verse-numbers"));
    }

    if (config.getBoolean("settings-verse-layout") && allow && hasVerses) {
      SettingItem s = views.addSetting(SettingType.LIST);
      s.setCategory("Settings_Category_Text_Display");
      s.setTitle("Settings_Verse_Layout");
      s.setKey("verse-layout");
      s.setDefaultValue(config.getString("verse-layout"));
      String[] entries = new String[] {"Settings_Verse_Layout_Paragraphs", "Settings_Verse_Layout_One_Per_Line"};
      String[] entryValues = new String[] {"paragraphs", "one-per-line"};
      s.setEntries(entries);
      s.setEntryValues(entryValues);
    }

    if (config.getBoolean("settings-show-border") && settings.canShowBorder()) {
      SettingItem s = views.addSetting(SettingType.CHECKBOX);
      s.setCategory("Settings_Category_Text_Display");
      s.setTitle("Settings_Show_Border");
      s.setSummary("Settings_Show_Border_Summary");
      s.setKey("border-enabled");
      s.setDefaultChecked(settings.getPreferences().getBoolean("border-enabled", true));
    }

    if (config.getBoolean("settings-red-letters") && config.getBoolean("wj-enabled") && allow) {
      SettingItem s = views.addSetting(SettingType.CHECKBOX);
      s.setCategory("Settings_Category_Text_Display");
      s.setTitle("Settings_Red_Letters");
      s.setSummary("Settings_Red_Letters_Summary");
      s.setKey("show-red-letters");
      s.setDefaultChecked(config.getBoolean("show-red-letters"));
    }

    if (config.getBoolean("settings-glossary-links") && allow && this.hasGlossaryBooks()) {
      SettingItem s = views.addSetting(SettingType.CHECKBOX);
      s.setCategory("Settings_Category_Text_Display");
      s.setTitle("Settings_Glossary_Words");
      s.setKey("glossary-words");
      s.setDefaultChecked(config.getBoolean("show-glossary-words"));
    }

    if (config.getBoolean("settings-display-images-in-bible-text") && allow && settings.hasImages()) {
      SettingItem s = views.addSetting(SettingType.LIST);
      s.setCategory("Settings_Category_Text_Display");
      s.setTitle("Settings_Display_Images_In_Bible_Text");
      s.setKey("display-images-in-bible-text");
      s.setDefaultValue(config.getStringOrDefault("display-images-in-bible-text", DisplayMode.NORMAL.getValue()));
      String[] entries = new String[] {"Settings_Display_Images_Normal", "Settings_Display_Images_Hidden"};
      String[] entryValues = new String[] {"normal", "hidden"};
      s.setEntries(entries);
      s.setEntryValues(entryValues);
    }

    if (config.getBoolean("settings-display-videos-in-bible-text") && allow && this.hasVideos()) {
      SettingItem s = views.addSetting(SettingType.LIST);
      s.setCategory("Settings_Category_Text_Display");
      s.setTitle("Settings_Display_Videos_In_Bible_Text");
      s.setKey("display-videos-in-bible-text");
      s.setDefaultValue(config.getStringOrDefault("display-videos-in-bible-text", DisplayMode.NORMAL.getValue()));
      String[] entries = new String[] {"Settings_Display_Videos_Normal", "Settings_Display_Videos_Hidden"};
      String[] entryValues = new String[] {"normal", "hidden"};
      s.setEntries(entries);
      s.setEntryValues(entryValues);
    }

    // Audio settings.
    if (config.getBoolean("settings-audio-highlight-phrase") && settings.hasFeature("has-sync-audio")) {
      SettingItem s = views.addSetting(SettingType.CHECKBOX);
      s.setCategory("Settings_Category_Audio");
      s.setTitle("Settings_Audio_Highlight_Phrase");
      s.setSummary("Settings_Audio_Highlight_Phrase_Summary");
      s.setKey("audio-highlight-phrase");
      s.setDefaultChecked(config.getBoolean("audio-highlight-phrase"));
    }

    if (config.getBoolean("settings-audio-speed") && settings.hasFeature("has-audio")) {
      SettingItem s = views.addSetting(SettingType.LIST);
      s.setCategory("Settings_Category_Audio");
      s.setTitle("Settings_Audio_Speed");
      s.setKey("audio-speed");
      // The default must be one of the entry values below. "1.0" is the entry shown as normal
      // speed.
      s.setDefaultValue("1.0");
      String[] entries = new String[] { "0.4x", "0.6x", "0.7x", "0.8x", "Settings_Audio_Speed_Normal", "1.2x", "1.4x", "1.6x" };
      String[] entryValues = new String[] { "0.4", "0.6", "0.7", "0.8", "1.0", "1.2", "1.4", "1.6" };
      s.setEntries(entries);
      s.setEntryValues(entryValues);
    }

    this.addSongSettings(views, config);

    this.addPodcastSettings(views, config);

    // Notifications.
    if (config.getBoolean("settings-verse-of-the-day") && allow && hasVerses) {
      SettingItem s = views.addSetting(SettingType.CHECKBOX);
      s.setCategory("Settings_Category_Notifications");
      s.setTitle("Settings_Verse_Of_The_Day");
      s.setKey("verse-of-the-day");
      s.setDefaultChecked(config.getBoolean("verse-of-the-day-default"));
    }

    if (config.getBoolean("settings-verse-of-the-day-time") && allow && hasVerses) {
      SettingItem s = views.addSetting(SettingType.TIME);
      s.setCategory("Settings_Category_Notifications");
      s.setTitle("Settings_Verse_Of_The_Day_Time");
      s.setKey("verse-of-the-day-time");
      s.setDefaultValue(config.getString("verse-of-the-day-time"));
    }

    if (config.getBoolean("settings-verse-of-the-day-book-collection") && allow && hasVerses) {

      // Only offer a choice of verse of the day book when there is more than one book to
      // choose from.
      List vodBooks = this.findVerseOfDayBooks();
      // vodBooks is non-empty here, so the book list is too and getDefaultBook cannot be null. Its
      // id need not be one of the entry values.
      if (vodBooks.size() > 1) {

        SettingItem s = views.addSetting(SettingType.LIST);
        s.setCategory("Settings_Category_Notifications");
        s.setTitle("Settings_Verse_Of_The_Day_Book_Collection");
        s.setKey("verse-of-the-day-book-collection");

        // Obtain the default value from the settings.
        String vodBooksDefaultValue = config.getString("verse-of-the-day-book-collection");

        // When no value is set, use the first book.
        if (StringHelper.isEmpty(vodBooksDefaultValue))
          vodBooksDefaultValue = this.getDefaultBook().getId();

        // Store the default value.
        s.setDefaultValue(vodBooksDefaultValue);
        // The entries and values arrays are parallel: index i holds the title and id of the same
        // book.
        String[] entries = new String[vodBooks.size()];
        String[] entryValues = new String[vodBooks.size()];
        int i = 0;
        Iterator vodi = vodBooks.iterator();
        while (vodi.hasNext()) {

          // The collection title is shown in the list, the book id is the value.
          ProgressScope book = (ProgressScope)vodi.next();
          entries[i] = book.getCollectionTitles().getDefaultText();
          entryValues[i++] = book.getId();

        }

        // Set the text and values.
        s.setEntries(entries);
        s.setEntryValues(entryValues);

      }

    }

    if (config.getBoolean("settings-daily-reminder")) {
      SettingItem s = views.addSetting(SettingType.CHECKBOX);
      s.setCategory("Settings_Category_Notifications");
      s.setTitle("Settings_Daily_Reminder");
      s.setKey("daily-reminder");
      s.setDefaultChecked(config.getBoolean("daily-reminder-default"));
    }

    if (config.getBoolean("settings-daily-reminder-time")) {
      SettingItem s = views.addSetting(SettingType.TIME);
      s.setCategory("Settings_Category_Notifications");
      s.setTitle("Settings_Daily_Reminder_Time");
      s.setKey("daily-reminder-time");
      s.setDefaultValue(config.getString("daily-reminder-time"));
    }

    // Navigation.
    if (config.getBoolean("settings-book-selection") && allow && settings.hasFeature("has-multiple-books")) {
      SettingItem s = views.addSetting(SettingType.LIST);
      s.setCategory("Settings_Category_Navigation");
      s.setTitle("Settings_Book_Selection");
      s.setKey("book-selection");
      s.setDefaultValue(config.getString("book-select"));
      String[] entries = new String[] { "Settings_Book_Selection_List", "Settings_Book_Selection_Grid" };
      String[] entryValues = new String[] { "list", "grid" };
      s.setEntries(entries);
      s.setEntryValues(entryValues);
    }

    if (config.getBoolean("settings-verse-selection") && allow && hasVerses) {
      SettingItem s = views.addSetting(SettingType.CHECKBOX);
      s.setCategory("Settings_Category_Navigation");
      s.setTitle("Settings_Verse_Selection");
      s.setKey("verse-selection");
      s.setDefaultChecked(config.getBoolean("show-verse-selector"));
    }

    this.addOfflineSettings(views, config);

    this.addRenditionSettings(views, config);

    this.addAppSettings(views, config);

    this.addCustomSettings(views, config);

  }

  public boolean isLastPassage(Chapter chapter, Passage passage) {

    // Obtain the passages of the chapter and check whether the passage is the last one.
    List passages = this.getPassages(chapter);
    // The passage is compared by identity with the last one in the list. The list may be loaded by
    // this call.
    if (passages == null || passages.isEmpty()) return false;

    // Return the result.
    return passage == passages.get(passages.size() - 1);

  }

  public Chapter getCurrentChapter() {
    return this.currentChapter;
  }

  public boolean hasNavigationTarget() {
    // && binds tighter than ||, so history or bookmarks alone are enough.
    return this.getDefaultBook() != null && this.getDefaultBook().isNavigable() || this.hasHistory() || this.hasBookmarks();
  }

  public ProgressScope getFirstSelectedBook() {
    // Falls back to the default book, which is null when no books are loaded.
    return !this.getSelectedBooks().isEmpty() ? (ProgressScope)this.getSelectedBooks().get(0) : this.getDefaultBook();
  }

  public List getSelectedBooks() {

    // If there is not already a collection to store selected books in, set up a
    // collection and return it.
    if (this.selectedBooks == null) this.selectedBooks = new ArrayList();
    return this.selectedBooks;

  }

  public boolean hasAnyHighlight() {

    boolean result = false;
    Iterator i = this.books.iterator();
    while (i.hasNext()) {
      ProgressScope book = (ProgressScope)i.next();
      Iterator ci = book.getChapters().iterator();
      while (ci.hasNext()) {
        Chapter chapter = (Chapter)ci.next();
        if (chapter.isHighlighted()) { result = true; break; }
      }
      if (result) break;
    }

    return result;

  }

  /**
   * Get the specified tab index.  Return the page number found in the preferences, or zero, if there
   * is no page number set up for the specified page index.
   */
  public int getTabIndex(int page) {
    // The key is "tab-index" followed by the page, e.g. page 1 uses "tab-index1".
    return this.getSettings().getPreferences().getInt("tab-index" + page, 0);
  }

  public Passage getCurrentPassage() {
    return this.currentPassage;
  }

  /**
   * A linked chapter that no book matches is stored as null.
   */
  public void setCurrentChapter(Chapter currentChapter) {

    // A linked chapter is replaced by the matching chapter found in the books.  A null
    // chapter is stored as it is.
    this.currentChapter = currentChapter == null || !currentChapter.isLinked() ? currentChapter : this.resolveChapter(currentChapter);

  }

  public Passage getEffectivePassage() {

    Passage result = this.getCurrentPassage();
    if (result == null) {
      Chapter chapter = this.getCurrentChapter();
      // A current passage, when set, wins over the chapter's intro passage.
      if (chapter != null && chapter.hasIntroPassage()) result = chapter.getIntroPassage();
    }

    return result;

  }

  public void setTabIndex(int page, int pageIndex) { 
    this.getSettings().getPreferences().putInt("tab-index" + page, pageIndex);
  }

  public NoteList getNotes() {
    if (this.notes == null) this.notes = new NoteList();
    return this.notes;
  }

  /**
   * Set the current passage.  When a tab index is set and the passage is not part of the
   * current chapter, the matching passage is looked up in the books.
   */
  public void setCurrentPassage(Passage currentPassage) {

    // We don't set the current passage when we are setting it to the same passage.  
    if (currentPassage == this.currentPassage) return;

    // Resolution and the repeat mode use the current chapter, so the chapter should be set before
    // the passage.
    if (this.getTabIndex(0) > 0 || this.getTabIndex(1) > 0) {

      Chapter chapter = this.getCurrentChapter();
      if (chapter != null && currentPassage != null) {

        // A passage that is neither a passage of the chapter nor its intro passage is
        // resolved against the books.
        if (!chapter.getAllPassages().contains(currentPassage) && currentPassage != chapter.getIntroPassage())
          currentPassage = this.resolvePassage(currentPassage);

      }

    }

    // Update the repeat mode for the new passage when repeating a selection or continuing
    // to the next page.
    AppSettings settings = this.getSettings();
    // Only these two stored modes are recomputed. Other modes are left as they are.
    RepeatMode repeatMode = RepeatMode.fromString(settings.getPreferences().getString("repeat-mode", null));
    if (repeatMode == RepeatMode.REPEAT_SELECTION || repeatMode == RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE) {
      Chapter chapter = this.getCurrentChapter();
      settings.setRepeatMode(this.getRepeatMode(chapter, currentPassage));
    }

    // Assigned last. getRepeatMode above takes the new passage as an argument and does not read
    // this field.
    this.currentPassage = currentPassage;

  }

  public String getSearchText() {
    return this.searchText;
  }

  public void setSearchText(String searchText) {
    this.searchText = searchText;
  }

  /**
   * Compute the repeat mode for the given chapter and passage.
   */
  public RepeatMode getRepeatMode(Chapter chapter, Passage passage) {

    // At the last passage with swiping between books enabled, the chapter's auto-next setting is
    // not consulted. Only audio-goto-next-book decides.
    RepeatMode result = RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
    if (this.isLastPassage(chapter, passage) && this.getSettings().isEnabled("book-swipe-between-books")) {
      if (this.getSettings().isEnabled("audio-goto-next-book")) 
        result = RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
    } else if (this.isAudioAutoNextChapter(chapter)) {
      result = RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
    }

    return result;

  }

  public void setAutoAdvance(boolean autoAdvance) {
    this.autoAdvance = autoAdvance;
  }

  public String buildShareUrl(ProgressToken token) {

    // The URL is built when the link service is enabled and the token can be shared.
    // Otherwise an empty string is returned.
    String result = "";
    LinkService service = this.getSettings().getLinkService();
    if (service.isEnabled() && token != null && token.isShareable()) {

      // Get the shareable reference of the token.
      String reference = token.getShareReference();
      if (StringHelper.isNotEmpty(reference)) {

        // When a branch link domain is configured, the result is the domain followed by
        // ?ref= and the reference with | replaced by /.
        Link branchLink = service.getLinks().get(LinkType.BRANCH_LINK_DOMAIN);
        result = branchLink != null ? branchLink.getUrl() : "";
        // E.g. reference "JHN|3|16" yields the domain followed by "?ref=JHN/3/16". Without a
        // domain the result stays "".
        if (StringHelper.isNotEmpty(result)) result += "?ref=" + reference.replace("|", "/");

      }

    }

    return result;

  }

  public void setCallback(ContainerCallback callback) {
    this.callback = callback;
  }

  /**
   * Collect the elements of a passage that belong to the verses from startVerse to endVerse.
   */
  public ElementList collectVerses(Passage passage, int startVerse, int endVerse) {

    // Elements before the first "v" element count as verse 1. The range is inclusive at both ends.
    int verse = 1;
    ElementList result = new ElementList();

    PassageElement last = null;
    Iterator vi = passage.getElements().iterator();
    while (vi.hasNext()) {

      // Get the next element; a "v" element starts a new verse.
      PassageElement element = (PassageElement)vi.next();
      String tag = element.getTag();
      if (tag.equals("v")) verse = Integer.parseInt(StringHelper.extractNumber(element.getContent(), 0));

      // When this verse is within the allotted range, add it to the collection.
      if (verse >= startVerse && verse <= endVerse) {

        // Before the first collected element, the previous element is also added when its style
        // is a paragraph, poetry or list style.
        if (last != null && result.isEmpty() && !last.isMarker()) {
          // Only a non-marker element directly before the first collected element is considered.
          // Its style categories decide whether it is kept.
          ElementStyle style = (ElementStyle)this.getSettings().getStyleDefinitions().get(last.getTag());
          AbstractCollection attributes = ElementStyle.getCategories(style);
          if (attributes.contains(StyleCategory.PARAGRAPH) || attributes.contains(StyleCategory.POETRY) || attributes.contains(StyleCategory.LIST)) result.add(last);
        }

        // Add the element to the list.
        result.add(element);

      }

      // last is updated for every element, in range or not. Collection also does not stop after
      // the range, so later elements in range are added too.
      last = element;

    }

    return result;

  }

  public void registerTextStyles() { 

    // Register the styles of all books that are not yet known.
    Iterator bi = this.getBooks().iterator();
    while (bi.hasNext()) {

      ProgressScope book = (ProgressScope)bi.next();
      List styles = book.getStyleNames();
      TextStyleList textStyles = this.getSettings().getTextStyles();

      // Process the styles.
      Iterator si = styles.iterator();
      while (si.hasNext()) {

        // Create the style when it is not known yet, and set its value for each color theme.
        String styleName = (String)si.next();
        if (!this.getSettings().getTextStyles().hasStyle(styleName)) {

          // Create the style.
          TextStyle s = textStyles.addStyle(styleName);

          // The color index is the list size after adding minus one, i.e. the position of the new
          // style when addStyle appends.
          int colorIndex = textStyles.size() - 1;
          Iterator ci = this.getSettings().getColorThemes().iterator();
          while (ci.hasNext()) {
            ColorTheme theme = (ColorTheme)ci.next();
            String value = StyleColors.getColorValue(this.getSettings().getColorScheme(), theme.getName(), colorIndex);
            s.setValue(theme.getName(), value);
          }

        }

      }

    }

  }

  /**
   * Resolve a setting.  The chapter's settings are checked first, then the book's, and then
   * the application's.
   */
  public String resolveSetting(ProgressScope book, Chapter chapter, String key) {

    // The first level that has the key wins, even when its value is empty. Null book or chapter
    // levels are skipped.
    Config dest = null;
    if (chapter != null && chapter.getConfig().hasKey(key))
      dest = chapter.getConfig();
    else if (book != null && book.getConfig().hasKey(key))
      dest = book.getConfig();
    else
      dest = this.getSettings().getConfig();

    return dest.getString(key);

  }

  public void applyBookSelection(BookSelection selection) { 

    // Replace the selected books with the books of the selection.
    List selected = this.getSelectedBooks();
    // The selected list is cleared below. bookCount counts all loaded books, so
    // it is taken from the other list.
    int bookCount = this.getBooks().size();
    selected.clear();

    // Add the selected books to the collection.
    Iterator bi = selection.getEntries().iterator();
    // Ids that match no book are skipped silently.
    while (bi.hasNext()) {
      BookSelectionEntry entry = (BookSelectionEntry)bi.next();
      ProgressScope book = this.findBookByAbbrev(entry.getBookId());
      if (book != null) selected.add(book);
    }

    // When nothing was selected, use the first book.
    if (selected.isEmpty() && bookCount > 0) selected.add(this.getBooks().get(0));

    // When not in single pane mode and there is no second book, add the second book.
    if (selection.getPaneMode() != PaneMode.SINGLE_PANE && selected.size() < 2 && bookCount > 1) selected.add(this.getBooks().get(1));

    // Clear the state of the chapters.
    this.clearChapterStates();

  }

  public Chapter getDefaultChapter() {
    ProgressScope book = this.getFirstSelectedBook();
    return book != null ? book.getDefaultChapter() : null;
  }

  /**
   * Load the passages of a chapter, store them on the chapter, and return them.
   */
  public List loadPassages(Chapter chapter) {

    List result = null;
    if (chapter != null) {
      // The chosen list is stored on the chapter, so this setting only affects chapters loaded
      // after it changes.
      if (this.getSettings().isEnabled("hide-empty-chapters")) 
        result = chapter.getNonEmptyPassages();
      else
        result = chapter.getAllPassages();
      chapter.setPassages(result);
    }

    return result;

  }

  public ProgressScope getDefaultBook() {

    // Return the first book in the books.
    return !this.books.isEmpty() ? (ProgressScope)this.books.get(0) : null;

  }

  public boolean rebalanceBooks(ProgressScope[] books, int touched) {

    // Keep the book at the touched position, and replace the other books when the
    // array has duplicates or all of its books are multi-pane books.
    ProgressScope sticky = books[touched];
    boolean result = false;
    // A null book at the touched position leaves the array unchanged and returns false.
    if (sticky != null && (this.hasDuplicates(books) || this.allMultiPane(books))) {

      // Collect the positions other than the touched one.
      List positions = new ArrayList();
      // Positions are collected in array order. touched must be a valid index, since
      // books[touched] is read above.
      int index = 0;
      for (ProgressScope book : books) {
        if (index != touched) positions.add(Integer.valueOf(index));
        index++;
      }

      // For each other occupied position, try the books that are not used yet until
      // the array no longer consists of multi-pane books only.
      List allBooks = this.getBooks();
      List usedBooks = new ArrayList();
      usedBooks.add(sticky);
      Iterator ii = positions.iterator();
      while (ii.hasNext()) {
        Integer position = (Integer)ii.next();
        // Null positions stay null.
        if (books[position.intValue()] != null) {
          Iterator pi = allBooks.iterator();
          while (pi.hasNext()) {
            ProgressScope candidate = (ProgressScope)pi.next();
            // Each loaded book is used at most once across positions, and the touched book is
            // never reused.
            if (!usedBooks.contains(candidate)) {
              books[position.intValue()] = candidate;
              // When no candidate passes, the position keeps the last unused book tried and result
              // stays false.
              if (!this.allMultiPane(books)) {
                usedBooks.add(candidate);
                result = true;
                break;
              }
            }
          }
        }
      }

    }

    // True when a book in the array was changed.
    return result;

  }

  public ProgressScope findBookContaining(String chapterId) {

    Iterator i = this.books.iterator();
    while (i.hasNext()) {
      ProgressScope book = (ProgressScope)i.next();
      // The first book in load order that has the chapter wins.
      if (book.hasChapter(chapterId)) return book;
    }

    return null;

  }

  public ContentCache getCache() {
    if (this.cache == null) this.cache = new ContentCache();
    return this.cache;
  }

  @Override
  public void reset() {

    // Reset the base container and the settings.
    super.reset();

    // The book list is cleared here. History, bookmarks, cache and the verse-of-the-day list are
    // kept.
    this.settings.reset();

    // Clear the book list and the abbreviation table.
    this.books.clear();
    this.booksByAbbrev.clear();

    // Return the current chapter, current passage, and the search text to
    // an uninitialized object state.
    this.currentChapter = null;
    this.currentPassage = null;
    this.searchText = "";
    // Cleared to null. getSelectedBooks recreates it lazily.
    this.selectedBooks = null;
    this.autoAdvance = false;
    this.callback = null;

    // If there are highlights, clear them.
    if (this.highlights != null) this.highlights.clear();

    // Reset the notes.
    if (this.notes != null) this.notes.reset();

  }

  /**
   * Find the passage following the given passage in the chapter, or the start passage of the
   * next chapter of the book.
   */
  public ChapterPassage findNextPassage(ProgressScope book, Chapter chapter, Passage passage) {

    ChapterPassage result = null;
    if (passage != null) {

      // A null chapter yields no passages and goes straight to the next-chapter lookup.
      List passages = this.getPassages(chapter);
      if (passages != null) {

        Passage next = null;
        if (passage.isIntro()) {

          // After an intro passage comes the very first passage.
          if (!passages.isEmpty()) next = (Passage)passages.get(0);

        } else {

          // Otherwise take the passage that follows in the list.
          int i = passages.indexOf(passage);
          // A passage not in the list gives -1 here, so the first passage is returned. An empty
          // list gives no next passage.
          if (i < passages.size() - 1) next = (Passage)passages.get(i + 1);

        }

        if (next != null) result = new ChapterPassage(book, chapter, next); 

      }

      // When there is no next passage in this chapter, go to the next chapter.
      if (result == null) {

        Chapter next = book.getNextChapter(chapter);
        if (next != null) {
          // Loading first stores the passage list on the new chapter before its start passage is
          // taken.
          this.loadPassages(next);
          result = new ChapterPassage(book, next, next.getStartPassage());
        }

      }

    }

    return result;

  }

  public String buildSearchAlphabet(ProgressScope book) {

    // Use a set so that every character is only collected once.
    Set characters = new HashSet();

    // Process all chapters in the book.
    Iterator ci = book.getChapters().iterator();
    while (ci.hasNext()) {

      Chapter chapter = (Chapter)ci.next();

      // The texts of the chapter to inspect.
      String[] texts = new String[2];
      texts[0] = chapter.getTitle();
      texts[1] = chapter.getHeading();

      // Remove all letters and marks from the texts and collect the characters that remain.
      int t = 0;
      for (t = 0; t < texts.length; t++) {
        // Letters and combining marks are removed, so only digits, punctuation and spaces remain.
        // Title and heading must not be null.
        String text = texts[t].replaceAll("[\\p{L}\\p{M}]", "");
        this.addCharacters(text, characters);
      }

      // Process the subheadings in the chapter.
      Iterator si = chapter.getSubheadings().iterator();
      while (si.hasNext()) {
        String s = ((String)si.next()).replaceAll("[\\p{L}\\p{M}]", "");
        this.addCharacters(s, characters);
      }

    }

    // Join all of the collected characters into one string.
    StringBuilder sb = new StringBuilder();
    // HashSet order is unspecified, so the character order of the result can vary.
    Iterator si = characters.iterator();
    while (si.hasNext()) sb.append((String)si.next());
    return sb.toString();

  }

  public HighlightList getHighlights() {
    if (this.highlights == null) this.highlights = new HighlightList();
    return this.highlights;
  }

  /**
   * The user's annotations of the type: the highlights, the bookmarks or the notes.
   */
  public List getAnnotations(AnnotationType type) {
    switch (type) {
      case HIGHLIGHT: return this.getHighlights();
      case BOOKMARK: return this.getBookmarks();
      default: return this.getNotes();
    }
  }

  /**
   * Find the previous passage in a chapter from within a supplied book.  If the passage doesn't
   * exist in the chapter, try to find a passage in the previous chapter. 
   */
  public ChapterPassage findPreviousPassage(ProgressScope book, Chapter chapter, Passage passage) {

    ChapterPassage result = null;
    if (passage != null) {

      if (!passage.isIntro()) {

        List passages = this.getPassages(chapter);
        if (passages != null) {

          // Step back one passage, or to the intro passage of the chapter.
          int i = passages.indexOf(passage);
          // Index 0, or a passage not in the list, falls back to the chapter's intro passage when
          // there is one.
          if (i > 0) {
            Passage previous = (Passage)passages.get(--i);
            result = new ChapterPassage(book, chapter, previous);
          } else if (chapter.hasIntroPassage()) {
            result = new ChapterPassage(book, chapter, chapter.getIntroPassage());
          }

        }

      }

      // When there is no previous passage in this chapter, go to the last passage of the
      // previous chapter.
      if (result == null) {

        Chapter prev = book.getPreviousChapter(chapter);
        if (prev != null) {
          // An intro passage, or a first passage without an intro, steps to the last passage of
          // the previous chapter.
          this.loadPassages(prev);
          result = new ChapterPassage(book, prev, prev.getLastPassage());
        }

      }

    }

    return result;

  }

  @Override
  public BaseSettings getStore() {
    return this.settings;
  }

  public BookmarkList getBookmarks() {
    if (this.bookmarks == null) this.bookmarks = new BookmarkList();
    return this.bookmarks;
  }

  public String formatReference(ProgressScope book, ProgressToken range) {

    String result = "";
    if (book != null) {

      // Start with the chapter title, or the chapter id when the chapter is not found.
      Chapter chapter = book.getChapter(range.getChapterId());
      String title = chapter != null ? chapter.getTitle() : range.getChapterId();
      // rightToLeft is true for a right-to-left book whose title is not left-to-right. Such titles
      // get a leading space and U+200F marks before the separator and hyphens.
      boolean rightToLeft = (book.isRightToLeft() && !StringHelper.isLeftToRight(title));

      String chapVerSep = book.getConfig().getString("ref-chapter-verse-separator");
      // The default separator gives e.g. title "John", chapter 3 and verses "16" as "John 3:16".
      if (StringHelper.isEmpty(chapVerSep)) chapVerSep = ":";

      result = title;
      // Chapter 0 appends the translated introduction title. A negative number leaves only the
      // title.
      if (range.getChapterNumber() > 0) {
        String chapterNumber = book.formatNumber(chapter, Integer.toString(range.getChapterNumber()));
        if (rightToLeft)
          result = " " + title + " " + chapterNumber;
        else
          result = title + " " + chapterNumber;
      } else if (range.getChapterNumber() == 0) {
        String introTtl = BaseContainer.translate("Chapter_Introduction_Title");
        result = title + " " + introTtl;
      }

      // Append the verses, with right-to-left marks where needed.
      if (range.hasVerses()) {
        String verses = book.formatNumber(chapter, range.getVerses());
        if (StringHelper.isNotEmpty(verses)) {
          if (rightToLeft) verses = verses.replace("-", "\u200f-");
          result = rightToLeft ? result + "\u200f" + chapVerSep + verses : result + chapVerSep + verses;
        }
      }

      // Append the end of a range across chapters.
      if (range.hasEndChapter()) {
        // The range separator is read from the book config and its dashes are escaped as entities.
        String separator = this.escapeDashes(book.getConfig().getString("ref-chapter-range-separator"));
        result += separator + book.formatNumber(chapter, Integer.toString(range.getEndChapterNumber()));
        if (range.getEndVerseNumber() > 0) {
          if (rightToLeft) result += "\u200f";
          result += chapVerSep + book.formatNumber(chapter, Integer.toString(range.getEndVerseNumber()));
        }
      }

    }

    return result;

  }

  public String buildShareTitle(String location, ProgressScope book, Chapter chapter) {

    // When the location is one of the chapter's files, it is prefixed with the reference key.
    String prefix = "";
    // E.g. app "App", book "MAT", chapter "5" and location "p.html" give "App/MAT-5-p.html".
    if (chapter != null && chapter.getFileNames().includes(location)) prefix = referenceKey(book, chapter);

    String result = "";

    // Prefix the result with the application name when there is one.
    String appName = BaseContainer.getAppName();
    if (StringHelper.isNotEmpty(appName)) result = appName + "/" + prefix + location; else result = prefix + location;

    return result;

  }

  public ContainerCallback getCallback() {
    return this.callback;
  }

  public List getVerseOfDayBookList() {
    return this.verseOfDayBooks;
  }

  /**
   * Determine if any book has chapters.
   */
  public boolean hasAnyVerses() {

    boolean flag = false;
    Iterator i = this.getBooks().iterator();
    while (i.hasNext()) {
      ProgressScope book = (ProgressScope)i.next();
      if (!book.getChapters().isEmpty()) { flag = true; break; }
    }

    return flag;

  }

  public boolean containsText(String s) {

    boolean result = false;
    Iterator i = this.getBooks().iterator();
    while (i.hasNext()) {
      ProgressScope book = (ProgressScope)i.next();
      if (book.hasChapter(s)) { result = true; break; }
    }

    return result;

  }

  public boolean hasBooks() {
    return !this.books.isEmpty();
  }

  /**
   * Traverse the container and then each of its books.
   */
  @Override
  public TraversalResult traverseBooks(TraversalVisitor listener, TraversalContext traversalState) {

    // Traverse the base container first.
    super.traverseBooks(listener, traversalState);
    TraversalResult result = TraversalResult.CONTINUE;

    // Iterate through each book and traverse it.
    Iterator i = this.getBooks().iterator();
    while (i.hasNext()) {

      // Traverse the book.
      ProgressScope book = (ProgressScope)i.next();
      // The base container's result is not checked, so the books are traversed even when it
      // stopped. A book returning anything but CONTINUE ends the loop.
      result = book.traverse(listener, traversalState);

      // Stop when the result is anything other than continue.
      if (result != TraversalResult.CONTINUE) break;

    }

    return result;

  }

  public boolean hasBook(String abbrev) {
    return this.findBookByAbbrev(abbrev) != null;
  }

  public ProgressScope addBook(String path) {

    // Create the book and append it to the collection of books.  A book with an id is also
    // registered in the abbreviation table.
    ProgressScope result = new ProgressScope(path);
    this.books.add(result);
    // A later book with the same id replaces the earlier one in the table. Both stay in the list.
    if (result.hasId()) booksByAbbrev.put(result.getId().toUpperCase(), result);

    return result;

  }

  public boolean hasHistory() {
    return this.getHistory().hasItems();
  }

  @Override
  public List getNotificationReasons() {

    // Collect the reasons for which the app shows notifications.
    List result = new ArrayList();

    Config settings = this.getStore().getConfig();

    // Verse-of-the-day notifications are only listed when the app has Bible text.
    if (settings.getBoolean("verse-of-the-day") && this.getSettings().hasBibleText()) result.add("Notification_Reason_Verse_Of_The_Day");

    if (settings.getBoolean("daily-reminder")) result.add("Notification_Reason_Daily_Reminders");

    if (this.getSettings().getPushService().isEnabled()) result.add("Notification_Reason_Push_Notifications");

    return result;

  }

  /**
   * The verse the next page shown scrolls to; null for the top of the page.
   */
  public String getTargetVerse() {
    return this.targetVerse;
  }

  public void setTargetVerse(String targetVerse) {
    this.targetVerse = targetVerse;
  }

  /**
   * True while the reader edits the current chapter's text.
   */
  public boolean isEditing() {
    return this.editing;
  }

  public void setEditing(boolean editing) {
    this.editing = editing;
  }

  /**
   * The picture-book player shows a back button (config "player-back-button").
   */
  public boolean isBloomBackButtonEnabled() {
    return this.getSettings().getConfig().getBoolean("player-back-button");
  }

  /**
   * The asset path of an image that the definition names for a book: a file in its collection's
   * folder.
   */
  public String resolveImagePath(String name, ProgressScope book, Chapter chapter) {
    return book.getPath() + "/" + name;
  }

  public boolean hasCurrentChapter() {
    return this.currentChapter != null;
  }

  public boolean hasCurrentPassage() {
    return this.currentPassage != null;
  }

  public void switchToSinglePane(ProgressScope book) {

    // Set the application to single pane mode.
    this.getSettings().setPaneMode(PaneMode.SINGLE_PANE);

    // Set up the book selection for single pane mode with the given book.
    BookSelection bs = this.getSettings().getBookSelections().getSelection(PaneMode.SINGLE_PANE);
    // book must not be null, since its id is read here. The single-pane selection is overwritten
    // with this one book.
    bs.getEntries().clear();
    bs.getEntries().addBookId(book.getId());
    this.applyBookSelection(bs);

  }

  public boolean hasSearchText() {
    return StringHelper.isNotEmpty(this.searchText);
  }

  public boolean hasGlossaryBooks() {

    boolean result = false;
    Iterator i = this.getBooks().iterator();
    while (i.hasNext()) {
      ProgressScope book = (ProgressScope)i.next();
      if (book.hasGlossary()) { result = true; break; }
    }

    return result;

  }

  public void assignBookCodes() {

    // Books without an id get an id of the form C followed by their two digit position,
    // counting further while that id is already taken.
    int position = 0;
    Iterator i = this.books.iterator();
    while (i.hasNext()) {
      // position is 1-based. It also advances past taken ids, which shifts the numbers
      // given to later books.
      position++;
      ProgressScope book = (ProgressScope)i.next();
      if (!book.hasId()) {
        // E.g. the third book without an id gets "C03", or "C04" when "C03" is already used.
        String number = StringHelper.padNumber(position, 2);
        String id = new StringBuilder().append("C").append(number).toString();
        while (this.hasBookAbbrev(id)) {
          position++;
          number = StringHelper.padNumber(position, 2);
          id = new StringBuilder().append("C").append(number).toString();
        }
        book.setId(id);
        // The table is emptied, so later lookups by abbreviation use the case-insensitive scan of
        // the book list.
        this.booksByAbbrev.clear();
      }
    }

  }

  public PlanRegistry getPlans() {
    return this.plans;
  }

  /**
   * The plan item being read.
   */
  public PlanItemRef getPlanProgress() {
    return this.planProgress;
  }

  public boolean hasActivePlan() {
    return this.planProgress.getItem() != null;
  }

  /**
   * Opening or closing a plan's reading starts a navigation of its own: the places visited
   * before are forgotten.
   */
  public void resetPlanNavigation() {
    this.history.clear();
  }

}
