package app.reader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import core.BaseContainer;

/**
 * A chapter of a book, or its introduction (number 0): the USFM marker lines read for it, from its
 * "\c" line on.
 */
public class Passage {

  private final int number;
  private final List lines = new ArrayList();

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
    return this.isIntro() ? BaseContainer.translate("Chapter_Introduction_Title") : this.getId();
  }

  /**
   * The marker lines, which are also the chapter's elements.
   */
  public List getMarkerLines() {
    return this.lines;
  }

  public List getElements() {
    return this.lines;
  }

  /**
   * True when a line other than the chapter number has text.
   */
  public boolean hasContent() {
    Iterator i = this.lines.iterator();
    while (i.hasNext()) {
      MarkerLine line = (MarkerLine)i.next();
      if (!line.getMarker().equals("c") && !line.getText().isEmpty()) return true;
    }
    return false;
  }

}
