package app.reader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.AppComponent;
import app.annotations.Annotation;
import app.annotations.AnnotationType;

import app.config.BorderImage;
import app.config.BorderPosition;
import app.config.BorderSize;
import app.config.ImageAnimation;
import app.config.ImageAnimationType;
import app.config.ImagePosition;
import app.config.MediaLocation;
import app.config.MediaSource;
import app.config.Orientation;
import app.layout.ChapterLayoutBuilder;
import app.media.AudioSearchConfig;
import app.plan.Plan;
import app.plan.PlanLoader;
import app.quiz.QuizRenderer;
import app.usfm.UsfmParser;
import config.AppSettings;
import config.Language;
import core.BaseContainer;
import model.Config;
import model.Resource;
import model.Title;
import sharing.Link;
import sharing.LinkType;
import styles.StyleRule;

/**
 * The program's content manager: reads the app definition from the assets into the container, with
 * the plan files it lists, and a book's USFM when the book is first shown; it keeps the reader's
 * annotations in the program's database (table annotations). A definition in the app's files dir
 * (content installed there) wins over the asset, as a book's file there does.
 *
 * The definition (assets/app.def) has one backslash tag a line; other lines are ignored.
 * App level:
 *   \name Program                          the app's name
 *   \language en eng                       locale code, and the id of localized texts (default: the code)
 *   \string Key Text of the string         a UI string
 *   \config key value                      a config key of the app, or of the collection or book
 *                                          whose line it follows
 *   \feature has-audio                     a feature of the app
 *   \style body color: TextColor; ...      a style: selector, then CSS declarations
 *   \color Normal TextColor #000000        a theme colour: theme, colour name, value
 *   \link-domain https://example.org/r     the domain that shared references link to
 *   \border TOP_LEFT PORTRAIT b.png        a border image: position, orientation, asset file
 *   \border-size 600 1000                  the size the border images are designed for
 *   \media-source VIDEO1 DOWNLOAD https://example.org/videos
 *                                          where a video is found: video id, MediaLocation, and for a
 *                                          FOLDER or DOWNLOAD the folder on the device or the address
 *   \resource images/a.webm                a resource of the app, or of the book whose line it follows
 *   \plan plans/john.plan                  a reading plan: its file in the content (PlanLoader's tags)
 * A collection, and its books:
 *   \collection books/C01                  starts a collection: its folder in the assets
 *   \id C01                                its id (else it is given "C01", "C02"... by position)
 *   \title World English Bible             a full title (the first is the default)
 *   \abbrev WEB                            a short name
 *   \viewer WEB                            the name on the pane's viewer button
 *   \direction rtl                         the text runs right to left
 *   \copyright-text Text                   a copyright line (also -audio, -images)
 *   \book JHN JHN.usfm John                starts a book: id, USFM file in the collection's folder,
 *                                          title (else the USFM's \h)
 *   \audio 1 JHN_01.mp3 30000              a chapter's audio: chapter number (0: the introduction), file
 *                                          name, and how long its page lasts (ms) while no file is found
 *   \audio-source FOLDER /sdcard/Music     where the book's audio files are found: MediaLocation, then
 *                                          the folder on the device or the download address
 *   \audio-timing JHN-timing.txt           the timing file of the book's timed audio, in the collection's
 *                                          folder: lines "start end chapter-number", in seconds
 *   \image-animation 2 PAN_ZOOM 0 0 1 0.5 0.5 0.5
 *                                          a chapter's top image pans and zooms: chapter number,
 *                                          ImageAnimationType, then x, y and width of the part shown
 *                                          at the start and at the end (ImagePosition)
 *   \type quiz                             a quiz book, whose USFM markers app.quiz.Quiz describes
 *   \type glossary                         the book's type
 *   \supplement JHNN JHNN.usfm Notes       a supplement of the book, shown on its further pages
 * The reader also reads these config keys and types:
 *   \config top-image john.png             a book's image above the text of its pages, in the
 *                                          collection's folder
 *   \config header-spacing true            more space above that image
 *   \config player-back-button true        the picture-book player shows a back button (app level)
 *   \type picture-book                     a book the picture-book player shows
 *   \type image-layout                     a book whose pages are its images, without text
 */
public class ContentManager {

  public static final String DEFINITION = "app.def";

  private final Context context;
  private final AppContainer container;
  // The border images, tinted for a theme and pane
  private final Map imageCache = new HashMap();

  public ContentManager(Context context, AppContainer container) {
    this.context = context;
    this.container = container;
    // Settings are attached before any definition line is read.
    container.getSettings().attach(context, container);
  }

  /**
   * Reads the definition from the assets: settings, strings, collections and their books, not yet
   * their text.
   */
  public void load() {
    try {
      // The definition is read through readContent, so an installed copy wins over the asset. A
      // missing definition fails here as an unchecked error.
      this.readDefinition(this.readContent(DEFINITION));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void readDefinition(List lines) {

    AppSettings settings = this.container.getSettings();
    ProgressScope scope = null;
    Chapter book = null;
    // Config lines go to the app, then to the collection or book whose line they follow.
    Config config = settings.getConfig();

    Iterator i = lines.iterator();
    while (i.hasNext()) {

      // Split the line into its tag, its value, the value's first words and what follows its first word.
      String line = ((String)i.next()).trim();
      // Lines are trimmed first, so an indented tag still counts.
      if (!line.startsWith("\\")) continue;
      // For example, "\string Key Text of the string" gives tag "string", args "Key", "Text", "of
      // the string", and rest "Text of the string".
      String[] words = line.substring(1).split("\\s+", 2);
      String tag = words[0];
      String value = words.length > 1 ? words[1] : "";
      // A tag with no value gives args of one empty word. Tags that read args[1] or args[2] then
      // throw ArrayIndexOutOfBoundsException.
      String[] args = value.split("\\s+", 3);
      String[] keyAndRest = value.split("\\s+", 2);
      String rest = keyAndRest.length > 1 ? keyAndRest[1] : "";

      switch (tag) {
        case "name": BaseContainer.setAppName(value); break;
        // The id of localized texts defaults to the locale code.
        case "language": settings.setLanguage(new Language(args[0], args.length > 1 ? args[1] : args[0])); break;
        case "string": BaseContainer.putString(args[0], rest); break;
        case "config": config.put(args[0], rest); break;
        case "feature": settings.addFeature(value); break;
        case "style": settings.getStyles().add(new StyleRule(args[0], rest)); break;
        case "color": settings.getColorScheme().setValue(args[0], args[1], args[2]); break;
        case "link-domain": settings.getLinkService().getLinks().put(LinkType.BRANCH_LINK_DOMAIN, new Link(value)); break;
        case "border": settings.getBorderImages().add(new BorderImage(BorderPosition.valueOf(args[0]), Orientation.valueOf(args[1]), args[2])); break;
        case "border-size": settings.setBorderSize(new BorderSize(Integer.parseInt(args[0]), Integer.parseInt(args[1]))); break;
        case "media-source": settings.getMediaSources().add(new MediaSource(args[0], MediaLocation.valueOf(args[1]), args.length > 2 ? args[2] : "")); break;
        // A collection line sets book to null. Resources after it and before the next book line
        // therefore go to the app.
        case "resource": (book != null ? book.getResourceManager() : this.container.getResourceManager()).add(new Resource(value)); break;
        case "plan":
          // Here the plan only gets its name; its file is read after all lines, once the settings
          // are complete.
          Plan plan = new Plan();
          plan.setName(value);
          this.container.getPlans().add(plan);
          break;
        case "collection":
          scope = this.container.addBook(value);
          book = null;
          config = scope.getConfig();
          break;
        // Collection-level tags need an earlier collection line; otherwise scope is null.
        case "id": scope.setId(value); break;
        case "title": scope.getCollectionTitles().add(new Title(value)); break;
        case "abbrev": scope.getTitles().add(new Title(value)); break;
        case "viewer": scope.setViewerName(value); break;
        case "direction": scope.setRightToLeft(value.equals("rtl")); break;
        case "book":
          // Without a title, createBook reads the book's USFM now to find its "\h" line.
          book = this.createBook(scope, args);
          scope.addChapter(book);
          config = book.getConfig();
          break;
        // Book tags apply to the last book line. A supplement line does not change book or config,
        // so tags after it still go to the main book.
        case "type": book.setType(value); break;
        case "supplement": scope.addSupplement(book, this.createBook(scope, args)); break;
        // A missing page length gives 0.
        case "audio": book.addAudio(Integer.parseInt(args[0]), new ChapterAudio(args[1], args.length > 2 ? Long.parseLong(args[2]) : 0)); break;
        // The source is given the book's id, with everything after the location as the folder or
        // address.
        case "audio-source": book.getAudioSources().add(new MediaSource(book.getId(), MediaLocation.valueOf(args[0]), rest)); break;
        case "audio-timing": book.setTimingFile(value); break;
        case "image-animation":
          // This needs eight words: chapter number, type and six numbers. With fewer it throws.
          String[] parts = value.split("\\s+");
          book.addImageAnimation(Integer.parseInt(parts[0]), new ImageAnimation(ImageAnimationType.valueOf(parts[1]),
              new ImagePosition(Float.parseFloat(parts[2]), Float.parseFloat(parts[3]), Float.parseFloat(parts[4])),
              new ImagePosition(Float.parseFloat(parts[5]), Float.parseFloat(parts[6]), Float.parseFloat(parts[7]))));
          break;
        default:
          if (tag.startsWith("copyright-")) scope.getPropertySet().put(tag, value);
      }

    }

    // Give collections without an id their code, choose the collections shown, and give the
    // collections' text styles their theme colours.
    this.container.assignBookCodes();
    this.container.applySelection();
    this.container.registerTextStyles();

    // Read the plans' files, now that the settings they use are read.
    Iterator plans = this.container.getPlans().iterator();
    while (plans.hasNext()) this.loadPlan((Plan)plans.next());

  }

  /**
   * A book from "id file [title]": without a title, its USFM's "\h" line names it before its text
   * is read.
   */
  private Chapter createBook(ProgressScope scope, String[] args) {
    Chapter book = new Chapter(args[0], args[1]);
    if (args.length > 2) book.setTitle(args[2]);
    else this.readHeading(scope.getPath() + "/" + args[1], book);
    return book;
  }

  /**
   * Gives the book its file's "\h" line, when the file is there (a picture book's may not be) and
   * has one.
   */
  private void readHeading(String path, Chapter book) {
    try {
      Iterator i = this.readContent(path).iterator();
      while (i.hasNext()) {
        String line = ((String)i.next()).trim();
        // Only "\h" followed by a space counts; substring(3) drops that prefix. Only the first
        // such line is taken.
        if (line.startsWith("\\h ")) {
          book.getHeaderLines().add(new MarkerLine("h", "", line.substring(3).trim()));
          return;
        }
      }
    } catch (IOException e) {
      // no file, no heading
    }
  }

  /**
   * Reads the book's USFM, and its supplements'. A copy in the app's files
   * dir (where the editor saves) wins over the asset.
   */
  public void loadBook(ProgressScope scope, Chapter book) {

    // The player reads a picture book's file itself: the reader gives the book one page, the player's.
    if (book.isBloomBook()) {
      // A picture book is given just one empty introduction page, numbered 0.
      book.setIntroPassage(new Passage(0));
      book.setLoaded(true);
      return;
    }

    UsfmParser parser = new UsfmParser(this.container);
    List books = new ArrayList();
    books.add(book);
    // Null from getSupplements means the book has none.
    if (scope.getSupplements(book) != null) books.addAll(scope.getSupplements(book));

    Iterator i = books.iterator();
    while (i.hasNext()) {
      Chapter b = (Chapter)i.next();
      try {
        // The book is parsed first, then its supplements, all with one parser. Any unreadable file
        // stops the load.
        parser.parseBook(this.readContent(scope.getPath() + "/" + b.getFilename()), b);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    // The annotations restored for the book go back on their chapters
    for (AnnotationType type : AnnotationType.values()) {
      Iterator a = this.container.getAnnotations(type).iterator();
      while (a.hasNext()) {
        Annotation annotation = (Annotation)a.next();
        ProgressToken reference = annotation.getReference();
        Passage passage = book.findPassage(Integer.toString(reference.getChapterNumber()));
        if (reference.getBookId().equals(scope.getId()) && reference.getChapterId().equals(book.getId()) && passage != null) passage.getAnnotations().add(annotation);
      }
    }

  }

  /**
   * Reads a plan's file (installed, else the asset) into the plan.
   */
  public void loadPlan(Plan plan) {
    try {
      new PlanLoader(this.container).load(plan, this.readContent(plan.getName()));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The lines of a file of the content: its copy in the app's files dir (content installed or saved
   * there) wins over the asset.
   */
  private List readContent(String path) throws IOException {
    // An asset that does not exist either makes open throw an IOException.
    File installed = new File(this.context.getFilesDir(), path);
    return this.readLines(installed.exists() ? new FileInputStream(installed) : this.context.getAssets().open(path));
  }

  private List readLines(InputStream in) throws IOException {
    List lines = new ArrayList();
    // The stream is closed when reading ends, also on failure.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) lines.add(line);
    }
    return lines;
  }

  public ChapterLayoutBuilder getLayoutBuilder() {
    return new ChapterLayoutBuilder(this.container);
  }

  public QuizRenderer getQuizRenderer(ProgressScope scope, Chapter book) {
    return new QuizRenderer(this.container, scope, book);
  }

  /**
   * The audio search keeps what it downloads in the app's files dir, folder "audio".
   */
  public AudioSearchConfig getAudioSearchConfig() {
    return new AudioSearchConfig(new File(this.context.getFilesDir(), "audio"));
  }

  public Map getImageCache() {
    return this.imageCache;
  }

  /**
   * A page of the book is shown: it joins the places visited (a repeat of the last one apart).
   */
  public void onDisplayChapter(ProgressScope scope, Chapter book, Passage passage) {
    // A place looks like "C01 JHN 3"; no chapter is recorded as 0, the same as an introduction.
    String place = scope.getId() + " " + book.getId() + " " + (passage != null ? passage.getNumber() : 0);
    List history = this.container.getHistory();
    // Only a repeat of the last place is dropped, so visiting A, B, then A again keeps all three.
    if (history.isEmpty() || !history.get(history.size() - 1).equals(place)) history.add(place);
  }

  public String getBookTitle(ProgressScope scope, Chapter book) {
    return book.getTitle();
  }

  /**
   * Stores the container's highlights, bookmarks and notes in the program's database, in place of
   * those stored before.
   */
  public void saveAnnotations() {
    SQLiteDatabase db = this.openAnnotations();
    db.beginTransaction();
    try {
      // The delete and the inserts run in one transaction. If anything throws before
      // setTransactionSuccessful, endTransaction rolls back and the old rows stay.
      db.execSQL("DELETE FROM annotations");
      for (AnnotationType type : AnnotationType.values()) {
        Iterator i = this.container.getAnnotations(type).iterator();
        while (i.hasNext()) {
          Annotation a = (Annotation)i.next();
          ProgressToken r = a.getReference();
          db.execSQL("INSERT INTO annotations (type, collection_id, book_id, chapter, element_id, color, text, date) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
              new Object[] {type.name(), r.getBookId(), r.getChapterId(), r.getChapterNumber(), a.getElementId(), a.getColor(), a.getText(), a.getDate().getTime()});
        }
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Reads the stored annotations into the container's lists, each with the reference of its
   * verse; loadBook puts them on their chapters.
   */
  public void restoreAnnotations() {
    // The column order matches the indexes read below.
    Cursor c = this.openAnnotations().rawQuery("SELECT type, collection_id, book_id, chapter, element_id, color, text, date FROM annotations", null);
    while (c.moveToNext()) {
      // A stored type that is not an AnnotationType constant makes valueOf throw.
      Annotation a = new Annotation(AnnotationType.valueOf(c.getString(0)), c.getString(4), c.getInt(5), c.getString(6), new Date(c.getLong(7)));
      ProgressToken reference = new ProgressToken(c.getString(1), c.getString(2), c.getInt(3));
      // The reference takes its verses from the element id.
      reference.setVerses(a.getElementId());
      a.setReference(reference);
      this.container.getAnnotations(a.getType()).add(a);
    }
    c.close();
  }

  /**
   * The program's database, with the table of annotations.
   */
  private SQLiteDatabase openAnnotations() {
    SQLiteDatabase db = ((AppComponent)this.context.getApplicationContext()).getDatabaseComponent().getDatabase();
    // Run on every open, so the first save or restore also works on a fresh database.
    db.execSQL("CREATE TABLE IF NOT EXISTS annotations (type TEXT, collection_id TEXT, book_id TEXT, chapter INTEGER, element_id TEXT, color INTEGER, text TEXT, date INTEGER)");
    return db;
  }

  /**
   * Writes the book's USFM into the app's files dir, where loadBook finds it first.
   */
  public void saveBook(Chapter book) {
    // Lines are written in the order header, titles, introduction, then chapters. Supplements are
    // not written.
    List lines = new ArrayList(book.getHeaderLines());
    lines.addAll(book.getTitleLines());
    if (book.hasIntroPassage()) lines.addAll(book.getIntroPassage().getMarkerLines());
    Iterator i = book.getAllPassages().iterator();
    while (i.hasNext()) lines.addAll(((Passage)i.next()).getMarkerLines());
    StringBuilder usfm = new StringBuilder();
    Iterator li = lines.iterator();
    while (li.hasNext()) {
      MarkerLine line = (MarkerLine)li.next();
      // A line with no content is written as the bare marker, e.g. "\p".
      usfm.append("\\").append(line.getMarker()).append(line.getContent().isEmpty() ? "" : " " + line.getContent()).append("\n");
    }
    // The path mirrors the collection's folder and file name, so readContent finds this copy
    // before the asset.
    File file = new File(this.context.getFilesDir(), this.container.findBookOf(book).getPath() + "/" + book.getFilename());
    // This creates the collection's folder in the files dir when it is missing.
    file.getParentFile().mkdirs();
    try {
      Files.write(file.toPath(), usfm.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

}
