package app.reader;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.annotations.Annotation;
import app.annotations.AnnotationList;
import app.annotations.AnnotationType;
import app.config.ImageAnimation;
import app.position.SelectedElement;
import app.position.SelectionSet;
import app.util.StringUtils;
import core.BaseContainer;

/**
 * A chapter of a book, or its introduction (number 0): the USFM marker lines read for it, from its
 * "\c" line on, the reader's annotations on it, its audio and the animation of its top image.
 */
public class Passage {

  private final AnnotationList annotations = new AnnotationList();
  private ChapterAudio audio;
  private ImageAnimation imageAnimation;
  private final int number;
  /**
   * Holds MarkerLine objects only: hasContent and resolveVerseId cast every entry to MarkerLine.
   */
  private final List lines = new ArrayList();
  private ChapterContent content;

  public Passage(int number) {
    this.number = number;
  }

  public boolean isIntro() {
    return this.number == 0;
  }

  public int getNumber() {
    return this.number;
  }

  /**
   * The chapter number as text; "0" for the introduction.
   */
  public String getId() {
    return Integer.toString(this.number);
  }

  public String getTitle() {
    // The introduction gets a translated title, every other chapter its number.
    return this.isIntro() ? BaseContainer.translate("Chapter_Introduction_Title") : this.getId();
  }

  /**
   * The marker lines, which are also the chapter's elements.
   */
  public List getMarkerLines() {
    return this.lines;
  }

  /**
   * Returns the same list as getMarkerLines, so a change through either shows in both.
   */
  public List getElements() {
    return this.lines;
  }

  /**
   * The bookmarks, highlights and notes on the chapter's elements, in the order they were made.
   */
  public AnnotationList getAnnotations() {
    return this.annotations;
  }

  /**
   * Puts a bookmark on the element; the text is its label, null for none.
   */
  public Annotation addBookmark(SelectedElement element, String text, Date date) {
    // Bookmarks and notes carry no colour, hence 0.
    Annotation bookmark = new Annotation(AnnotationType.BOOKMARK, element.getId(), 0, text, date);
    this.annotations.add(bookmark);
    return bookmark;
  }

  /**
   * Puts a note with the reader's text on the element.
   */
  public Annotation addNote(SelectedElement element, String text, Date date) {
    Annotation note = new Annotation(AnnotationType.NOTE, element.getId(), 0, text, date);
    this.annotations.add(note);
    return note;
  }

  /**
   * Highlights each element in the colour (an ARGB number), and returns the new highlights.
   */
  public AnnotationList addHighlights(SelectionSet elements, int color, Date date) {
    AnnotationList added = new AnnotationList();
    Iterator i = elements.iterator();
    while (i.hasNext()) added.add(new Annotation(AnnotationType.HIGHLIGHT, ((SelectedElement)i.next()).getId(), color, null, date));
    // All highlights are built before any is added, so a failing element leaves the annotations as
    // they were.
    this.annotations.addAll(added);
    return added;
  }

  /**
   * Removes the highlights of the elements, and returns them.
   */
  public AnnotationList removeHighlights(SelectionSet elements) {
    AnnotationList removed = new AnnotationList();
    Iterator i = elements.iterator();
    while (i.hasNext()) removed.addAll(this.annotations.remove(AnnotationType.HIGHLIGHT, ((SelectedElement)i.next()).getId()));
    return removed;
  }

  /**
   * The chapter's audio as the definition gives it; null when it has none.
   */
  public ChapterAudio getAudio() {
    return this.audio;
  }

  public void setAudio(ChapterAudio audio) {
    this.audio = audio;
  }

  /**
   * True when a line other than the chapter number has text.
   */
  public boolean hasContent() {
    Iterator i = this.lines.iterator();
    while (i.hasNext()) {
      MarkerLine line = (MarkerLine)i.next();
      // The "\c" line is skipped, and lines of other markers with empty text, such as a bare "\p",
      // do not count. A chapter of only "\c 3" has no content.
      if (!line.getMarker().equals("c") && !line.getText().isEmpty()) return true;
    }
    return false;
  }

  /**
   * What the layout builder collected when it last wrote the chapter's page; null before.
   */
  public ChapterContent getContent() {
    return this.content;
  }

  public void setContent(ChapterContent content) {
    this.content = content;
  }

  /**
   * Pages are written anew each time they are shown, so nothing kept goes stale; the content stays
   * for the page on screen.
   */
  public void invalidateContent() {
  }

  /**
   * Every colour of a page comes from its style sheet, which the reader patches in place.
   */
  public boolean needsReloadOnColorChange() {
    return false;
  }

  /**
   * The page element that holds the verse: the \v whose number or range covers it ("3" gives
   * "2-4"), else the id as it is.
   */
  public String resolveVerseId(String verseId) {
    // Ids that are not plain numbers, such as "2-4", come back untouched.
    if (!StringUtils.isNumeric(verseId)) return verseId;
    int number = StringUtils.parseInt(verseId);
    Iterator i = this.lines.iterator();
    while (i.hasNext()) {
      MarkerLine line = (MarkerLine)i.next();
      String id = line.getArgument();
      // Lines are scanned in reading order and the first "\v" whose range covers the number wins:
      // for "3", the argument "2-4" matches since 2 <= 3 <= 4.
      if (line.getMarker().equals("v") && StringUtils.parseInt(id) <= number && number <= StringUtils.parseLastInt(id)) return id;
    }
    return verseId;
  }

  // A chapter has no image of its own in the definition: the book's top image serves its pages.

  public boolean hasTopImage() {
    return false;
  }

  public String getTopImage() {
    return null;
  }

  public boolean hasImageAnimation() {
    return this.imageAnimation != null;
  }

  /**
   * How the definition moves the top image on the chapter's page; null when it stays still.
   */
  public ImageAnimation getImageAnimation() {
    return this.imageAnimation;
  }

  public void setImageAnimation(ImageAnimation imageAnimation) {
    this.imageAnimation = imageAnimation;
  }

}
