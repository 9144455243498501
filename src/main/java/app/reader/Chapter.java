package app.reader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import model.Config;
import model.FileList;
import model.Resource;
import model.ResourceList;

/**
 * A book of a collection: what the app definition says of it (id, USFM file, title, type, config,
 * resources) and, once loaded, what its USFM gives: header lines, title lines, the introduction
 * and the chapters.
 */
public class Chapter {

  private final String id;
  private final String filename;
  private final Config config = new Config();
  private final ResourceList resources = new ResourceList();
  private final List headerLines = new ArrayList();
  private final List titleLines = new ArrayList();
  private final List allPassages = new ArrayList();
  private String title;
  private String type = "";
  private boolean linked;
  private boolean loaded;
  private Passage introPassage;
  private List passages;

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
    result.add(this.filename);
    Iterator i = this.resources.iterator();
    while (i.hasNext()) result.add(((Resource)i.next()).getPath());
    return result;
  }

  /**
   * The definition's title, else the USFM's "\h" line; "" when neither gives one.
   */
  public String getTitle() {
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
   * A linked book is a supplement of another book, shown on that book's further pages.
   */
  public boolean isLinked() {
    return this.linked;
  }

  public void setLinked(boolean linked) {
    this.linked = linked;
  }

  /**
   * Nothing marks a book as highlighted yet: highlights come with the annotations.
   */
  public boolean isHighlighted() {
    return false;
  }

  /**
   * Forgets the list of chapters chosen for the current settings.
   */
  public void clearState() {
    this.passages = null;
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
    if (this.introPassage != null && this.introPassage.getId().equals(id)) return this.introPassage;
    Iterator i = this.allPassages.iterator();
    while (i.hasNext()) {
      Passage passage = (Passage)i.next();
      if (passage.getId().equals(id)) return passage;
    }
    return null;
  }

  public Passage getFirstPassage() {
    return this.allPassages.isEmpty() ? null : (Passage)this.allPassages.get(0);
  }

  /**
   * Where reading of the book starts: the introduction, else the first chosen chapter.
   */
  public Passage getStartPassage() {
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

}
