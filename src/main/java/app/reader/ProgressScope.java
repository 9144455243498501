package app.reader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import model.Config;
import model.PropertySet;
import model.TitleList;
import model.TraversalContext;
import model.TraversalResult;
import model.TraversalVisitor;

/**
 * A collection of books, as the app definition gives it: its folder in the assets, id, titles,
 * viewer name, text direction, copyright properties, config, books and their supplements.
 */
public class ProgressScope {

  private final String path;
  /**
   * Starts as "" rather than null, so hasId can call isEmpty.
   */
  private String id = "";
  private final Config config = new Config();
  private final PropertySet properties = new PropertySet();
  private final TitleList titles = new TitleList();
  private final TitleList collectionTitles = new TitleList();
  private final List chapters = new ArrayList();
  /**
   * Keyed by book through Chapter's equals and hashCode. The iteration order is undefined, so a
   * supplement listed under two books may be matched to either.
   */
  private final Map supplements = new HashMap();
  private String viewerName = "";
  private boolean rightToLeft;

  public ProgressScope(String path) {
    this.path = path;
  }

  /**
   * The collection's folder in the assets, which holds its USFM files.
   */
  public String getPath() {
    return this.path;
  }

  public boolean hasId() {
    return !this.id.isEmpty();
  }

  /**
   * "" until the collection has an id.
   */
  public String getId() {
    return this.id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Config getConfig() {
    return this.config;
  }

  /**
   * The copyright lines: "copyright-text", "copyright-audio", "copyright-images".
   */
  public PropertySet getPropertySet() {
    return this.properties;
  }

  /**
   * The short names of the collection.
   */
  public TitleList getTitles() {
    return this.titles;
  }

  /**
   * The full titles of the collection, the first being the default.
   */
  public TitleList getCollectionTitles() {
    return this.collectionTitles;
  }

  /**
   * The name shown on the pane's viewer button.
   */
  public String getViewerName() {
    return this.viewerName;
  }

  public void setViewerName(String viewerName) {
    this.viewerName = viewerName;
  }

  public boolean isRightToLeft() {
    return this.rightToLeft;
  }

  public void setRightToLeft(boolean rightToLeft) {
    this.rightToLeft = rightToLeft;
  }

  /**
   * The names of the text styles the collection uses (config "text-styles", separated by spaces).
   */
  public List getStyleNames() {
    List result = new ArrayList();
    String names = this.config.getString("text-styles");
    if (names != null) {
      // Trimming first avoids a leading empty name, and the filter drops the single "" that
      // splitting an empty string gives: "  a  b " yields ["a", "b"].
      for (String name : names.trim().split("\\s+")) if (!name.isEmpty()) result.add(name);
    }
    return result;
  }

  // Books.

  public List getChapters() {
    return this.chapters;
  }

  public void addChapter(Chapter chapter) {
    this.chapters.add(chapter);
  }

  /**
   * Adds a supplement of a book: a linked book shown on the book's further pages.
   */
  public void addSupplement(Chapter chapter, Chapter supplement) {
    // The list is made on a book's first supplement.
    if (!this.supplements.containsKey(chapter)) this.supplements.put(chapter, new ChapterList());
    supplement.setLinked(true);
    ((ChapterList)this.supplements.get(chapter)).add(supplement);
  }

  /**
   * Null when the book has no supplements.
   */
  public ChapterList getSupplements(Chapter chapter) {
    return (ChapterList)this.supplements.get(chapter);
  }

  public boolean containsChapter(Chapter chapter) {
    return this.chapters.contains(chapter);
  }

  /**
   * The book with the id, ignoring case; null when there is none.
   */
  public Chapter getChapter(String id) {
    Iterator i = this.chapters.iterator();
    while (i.hasNext()) {
      Chapter chapter = (Chapter)i.next();
      // Case is ignored, so "jhn" finds "JHN"; a null id matches nothing and gives null.
      if (chapter.getId().equalsIgnoreCase(id)) return chapter;
    }
    return null;
  }

  public boolean hasChapter(String id) {
    return this.getChapter(id) != null;
  }

  /**
   * The book shown first: the first book; null when there is none.
   */
  public Chapter getDefaultChapter() {
    return this.chapters.isEmpty() ? null : (Chapter)this.chapters.get(0);
  }

  public boolean isNavigable() {
    return !this.chapters.isEmpty();
  }

  public Chapter getNextChapter(Chapter chapter) {
    int i = this.chapters.indexOf(chapter);
    // Null for the last book and for a book not in the collection.
    return i >= 0 && i < this.chapters.size() - 1 ? (Chapter)this.chapters.get(i + 1) : null;
  }

  public Chapter getPreviousChapter(Chapter chapter) {
    int i = this.chapters.indexOf(chapter);
    // Null for the first book and for a book not in the collection, whose index is -1.
    return i > 0 ? (Chapter)this.chapters.get(i - 1) : null;
  }

  public boolean hasGlossary() {
    Iterator i = this.chapters.iterator();
    while (i.hasNext()) {
      // The type must be exactly "glossary", in lower case.
      if (((Chapter)i.next()).getType().equals("glossary")) return true;
    }
    return false;
  }

  /**
   * The book of which a linked book is a supplement; null when it is none of this collection's.
   */
  public Chapter findMatchingChapter(Chapter linked) {
    Iterator i = this.supplements.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry)i.next();
      if (((ChapterList)entry.getValue()).contains(linked)) return (Chapter)entry.getKey();
    }
    return null;
  }

  /**
   * For a chapter of a supplement, the chapter with the same id of the book it supplements; null
   * when the chapter is of no supplement of this collection.
   */
  public Passage findMatchingPassage(Passage passage) {
    Iterator i = this.supplements.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry)i.next();
      Iterator si = ((ChapterList)entry.getValue()).iterator();
      while (si.hasNext()) {
        Chapter supplement = (Chapter)si.next();
        // The introduction is matched by identity, the other chapters by contains. The book's
        // chapter is then looked up by id, so an introduction maps to the book's passage "0".
        if (supplement.getIntroPassage() == passage || supplement.getAllPassages().contains(passage))
          return ((Chapter)entry.getKey()).findPassage(passage.getId());
      }
    }
    return null;
  }

  /**
   * A number in the digits of the book (config "digits", ten characters for 0 to 9), else in
   * those of the collection, else as it is.
   */
  public String formatNumber(Chapter chapter, String number) {
    // A book's own "digits" wins whenever the key exists. If that value is not ten long, the
    // number stays as it is rather than falling back to the collection's digits.
    String digits = chapter != null && chapter.getConfig().hasKey("digits") ? chapter.getConfig().getString("digits") : this.config.getString("digits");
    if (digits == null || digits.length() != 10) return number;
    StringBuilder sb = new StringBuilder();
    // Only ASCII digits are replaced, everything else is kept: with digits "abcdefghij", "3:16"
    // becomes "d:bg".
    for (char c : number.toCharArray()) sb.append(c >= '0' && c <= '9' ? digits.charAt(c - '0') : c);
    return sb.toString();
  }

  /**
   * Visits the resources of each book, until a visit says stop.
   */
  public TraversalResult traverse(TraversalVisitor visitor, TraversalContext context) {
    TraversalResult result = TraversalResult.CONTINUE;
    Iterator ci = this.chapters.iterator();
    // Stops at the first visit that returns anything but CONTINUE. The result is that visit's, or
    // CONTINUE when nothing was visited.
    while (ci.hasNext() && result == TraversalResult.CONTINUE) {
      Iterator ri = ((Chapter)ci.next()).getResourceManager().iterator();
      while (ri.hasNext() && result == TraversalResult.CONTINUE) result = visitor.visit(ri.next(), context);
    }
    return result;
  }

}
