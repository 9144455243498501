package app.reader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.annotations.Annotation;
import app.annotations.AnnotationType;
import app.config.ImageAnimation;
import app.config.MediaLocation;
import app.config.MediaSource;
import app.quiz.Quiz;
import model.Config;
import model.FileList;
import model.PropertySet;
import model.Resource;
import model.ResourceList;

/**
 * A book of a collection: what the app definition says of it (id, USFM file, title, type, config,
 * resources, audio) and, once loaded, what its USFM gives: header lines, title lines, the
 * introduction and the chapters, and for a quiz book its quiz.
 */
public class Chapter {

  private final String id;
  private final String filename;
  private final Config config = new Config();
  private final ResourceList resources = new ResourceList();
  private final List headerLines = new ArrayList();
  private final List titleLines = new ArrayList();
  private final List allPassages = new ArrayList();
  /**
   * This is null unless the definition gave a title; getTitle then falls back to the header lines.
   */
  private String title;
  private String type = "";
  private boolean linked;
  private boolean loaded;
  private Passage introPassage;
  /**
   * Null means no choice has been made yet; getChosenPassages then uses allPassages.
   */
  private List passages;
  private final PropertySet properties = new PropertySet();
  // The chapters' audio by chapter number, where it is found, and the timing file of timed audio
  private final Map audio = new HashMap();
  private final List audioSources = new ArrayList();
  private String timingFile;
  // The chapters' image animations by chapter number
  private final Map imageAnimations = new HashMap();
  private Quiz quiz;

  public Chapter(String id, String filename) {
    this.id = id;
    this.filename = filename;
  }

  public String getId() {
    return this.id;
  }

  public String getFilename() {
    return this.filename;
  }

  public Config getConfig() {
    return this.config;
  }

  public boolean hasResources() {
    return !this.resources.isEmpty();
  }

  public ResourceList getResourceManager() {
    return this.resources;
  }

  /**
   * The book's USFM file and the paths of its resources.
   */
  public FileList getFileNames() {
    FileList result = new FileList();
    // The USFM file comes first, then the resources in the order they were added.
    result.add(this.filename);
    Iterator i = this.resources.iterator();
    while (i.hasNext()) result.add(((Resource)i.next()).getPath());
    return result;
  }

  /**
   * The definition's title, else the USFM's "\h" line; "" when neither gives one.
   */
  public String getTitle() {
    // A title from the definition wins. Otherwise the first "\h" line is used, even if a later one
    // exists.
    if (this.title != null) return this.title;
    Iterator i = this.headerLines.iterator();
    while (i.hasNext()) {
      MarkerLine line = (MarkerLine)i.next();
      if (line.getMarker().equals("h")) return line.getText();
    }
    return "";
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * The main title: the "\mt" lines joined.
   */
  public String getHeading() {
    StringBuilder sb = new StringBuilder();
    Iterator i = this.titleLines.iterator();
    while (i.hasNext()) sb.append(sb.length() > 0 ? " " : "").append(((MarkerLine)i.next()).getText());
    return sb.toString();
  }

  /**
   * The section headings ("\s", "\s1", ...) of all chapters.
   */
  public List getSubheadings() {
    List result = new ArrayList();
    Iterator pi = this.allPassages.iterator();
    while (pi.hasNext()) {
      Iterator li = ((Passage)pi.next()).getMarkerLines().iterator();
      while (li.hasNext()) {
        MarkerLine line = (MarkerLine)li.next();
        // This matches "s" alone or "s" followed by digits ("s", "s1", "s12"), but not "sp" or
        // "sr". The introduction is not searched.
        if (line.getMarker().matches("s\\d*")) result.add(line.getText());
      }
    }
    return result;
  }

  /**
   * The book's type from the definition, e.g. "glossary"; "" for a plain book.
   */
  public String getType() {
    return this.type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * A book the picture-book player shows (type "picture-book"), from its file in the assets.
   */
  public boolean isBloomBook() {
    // Type checks are exact and case-sensitive.
    return this.type.equals("picture-book");
  }

  /**
   * A book whose pages are its images, laid out without text (type "image-layout").
   */
  public static boolean hasImageLayout(Chapter book) {
    return book != null && book.getType().equals("image-layout");
  }

  /**
   * The image above the text of the book's pages: config "top-image", a file in the collection's
   * folder.
   */
  public boolean hasTopImage() {
    return this.config.hasKey("top-image");
  }

  public String getTopImage() {
    return this.config.getString("top-image");
  }

  /**
   * More space above the top image (config "header-spacing").
   */
  public boolean hasHeaderSpacing() {
    return this.config.getBoolean("header-spacing");
  }

  /**
   * A linked book is a supplement of another book, shown on that book's further pages.
   */
  public boolean isLinked() {
    return this.linked;
  }

  public void setLinked(boolean linked) {
    this.linked = linked;
  }

  /**
   * True when a chapter of the book, or its introduction, has a highlight.
   */
  public boolean isHighlighted() {
    // A copy is made so the introduction can be searched without adding it to allPassages.
    List chapters = new ArrayList(this.allPassages);
    if (this.introPassage != null) chapters.add(this.introPassage);
    Iterator i = chapters.iterator();
    while (i.hasNext()) {
      Iterator ai = ((Passage)i.next()).getAnnotations().iterator();
      while (ai.hasNext()) if (((Annotation)ai.next()).getType() == AnnotationType.HIGHLIGHT) return true;
    }
    return false;
  }

  /**
   * Forgets the list of chapters chosen for the current settings, and the quiz read from the
   * chapters.
   */
  public void clearState() {
    // The loaded flag and the parsed chapters stay. getQuiz rebuilds the quiz on its next call.
    this.passages = null;
    this.quiz = null;
  }

  // What the USFM gives.

  public boolean isLoaded() {
    return this.loaded;
  }

  public void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }

  public List getHeaderLines() {
    return this.headerLines;
  }

  public List getTitleLines() {
    return this.titleLines;
  }

  public boolean hasIntroPassage() {
    return this.introPassage != null;
  }

  public Passage getIntroPassage() {
    return this.introPassage;
  }

  public void setIntroPassage(Passage introPassage) {
    this.introPassage = introPassage;
  }

  /**
   * The chapters, without the introduction.
   */
  public List getAllPassages() {
    return this.allPassages;
  }

  public List getNonEmptyPassages() {
    List result = new ArrayList();
    Iterator i = this.allPassages.iterator();
    while (i.hasNext()) {
      Passage passage = (Passage)i.next();
      if (passage.hasContent()) result.add(passage);
    }
    return result;
  }

  /**
   * The chapters chosen for the current settings; null until chosen.
   */
  public List getPassages() {
    return this.passages;
  }

  public void setPassages(List passages) {
    this.passages = passages;
  }

  /**
   * The introduction or the chapter with the id; null when there is none.
   */
  public Passage findPassage(String id) {
    // The introduction is checked first, so it wins over a chapter with the same id.
    if (this.introPassage != null && this.introPassage.getId().equals(id)) return this.introPassage;
    Iterator i = this.allPassages.iterator();
    while (i.hasNext()) {
      Passage passage = (Passage)i.next();
      if (passage.getId().equals(id)) return passage;
    }
    return null;
  }

  public Passage getFirstPassage() {
    // This uses all chapters, not the chosen ones.
    return this.allPassages.isEmpty() ? null : (Passage)this.allPassages.get(0);
  }

  /**
   * Where reading of the book starts: the introduction, else the first chosen chapter.
   */
  public Passage getStartPassage() {
    // The introduction is the start even when a chapter list has been chosen.
    if (this.introPassage != null) return this.introPassage;
    List list = this.getChosenPassages();
    return list.isEmpty() ? null : (Passage)list.get(0);
  }

  /**
   * The last chosen chapter; null when there is none.
   */
  public Passage getLastPassage() {
    List list = this.getChosenPassages();
    return list.isEmpty() ? null : (Passage)list.get(list.size() - 1);
  }

  private List getChosenPassages() {
    return this.passages != null ? this.passages : this.allPassages;
  }

  // The quiz, the audio, and what the program has done with the book.

  /**
   * A book of questions (type "quiz"), shown one question at a time or all at once.
   */
  public boolean isQuiz() {
    return this.type.equals("quiz");
  }

  public static boolean isQuizBook(Chapter book) {
    return book != null && book.isQuiz();
  }

  /**
   * The quiz that the lines of a quiz book give, read when first asked for; null for another book.
   */
  public Quiz getQuiz() {
    // The quiz is built from the introduction's lines, then each chapter's, in order. Header and
    // title lines are left out. The result is cached until clearState. For a book that is not a
    // quiz this stays null on every call.
    if (this.quiz == null && this.isQuiz()) {
      List lines = new ArrayList();
      if (this.introPassage != null) lines.addAll(this.introPassage.getMarkerLines());
      Iterator i = this.allPassages.iterator();
      while (i.hasNext()) lines.addAll(((Passage)i.next()).getMarkerLines());
      this.quiz = new Quiz(lines);
    }
    return this.quiz;
  }

  /**
   * What the program has done with the book, e.g. "searched-for-audio".
   */
  public PropertySet getProperties() {
    return this.properties;
  }

  public void addAudio(int number, ChapterAudio chapterAudio) {
    // A later audio line for the same chapter number replaces the earlier one.
    this.audio.put(number, chapterAudio);
  }

  /**
   * The audio of the chapter (number 0: the introduction); null when it has none.
   */
  public ChapterAudio getAudio(Passage passage) {
    // The key is the chapter's number, so the introduction's audio is found only if that passage's
    // number is 0.
    return (ChapterAudio)this.audio.get(passage.getNumber());
  }

  /**
   * The audio of all the chapters that have some.
   */
  public Collection getAudioFiles() {
    return this.audio.values();
  }

  public boolean hasAudioFiles() {
    return !this.audio.isEmpty();
  }

  /**
   * Where the book's audio files are found: a folder on the device, or a download address.
   */
  public List getAudioSources() {
    return this.audioSources;
  }

  public boolean hasAudioSource(MediaLocation location) {
    Iterator i = this.audioSources.iterator();
    while (i.hasNext()) if (((MediaSource)i.next()).getLocation() == location) return true;
    return false;
  }

  /**
   * Timed audio: one timing file, in the collection's folder, gives the stretch of each chapter.
   */
  public static boolean hasTimedAudio(Chapter book) {
    // A book has timed audio only once a timing file has been set.
    return book != null && book.timingFile != null;
  }

  public String getTimingFile() {
    return this.timingFile;
  }

  public void setTimingFile(String timingFile) {
    this.timingFile = timingFile;
  }

  public void addImageAnimation(int number, ImageAnimation animation) {
    // A later animation for the same chapter number replaces the earlier one.
    this.imageAnimations.put(number, animation);
  }

  /**
   * How the chapter's top image moves; null when it stays still.
   */
  public ImageAnimation getImageAnimation(Passage passage) {
    return (ImageAnimation)this.imageAnimations.get(passage.getNumber());
  }

}
