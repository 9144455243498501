package annotations;

import java.util.ArrayList;

/**
 * The user's notes.
 */
public class NoteList extends ArrayList {

  /**
   * The note being edited: none, as nothing in the program keeps a note open for editing.
   */
  public Object getActiveNote() {
    return null;
  }

  /**
   * Drops every note; on an empty list it changes nothing.
   */
  public void reset() {
    this.clear();
  }

}
