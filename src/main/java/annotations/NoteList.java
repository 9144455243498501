package annotations;

import java.util.ArrayList;

/**
 * The user's notes.
 */
public class NoteList extends ArrayList {

  /**
   * The note being edited. Nothing edits notes yet: the note editor comes with the annotations.
   */
  public Object getActiveNote() {
    return null;
  }

  public void reset() {
    this.clear();
  }

}
