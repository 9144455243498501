package model;

import java.util.ArrayList;

/**
 * The files of a book: its USFM file and its resources.
 */
public class FileList extends ArrayList {

  /**
   * True only when an entry equals the name; for strings the match is case-sensitive.
   */
  public boolean includes(String name) {
    return this.contains(name);
  }

}
