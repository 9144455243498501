package playback;

/**
 * What audio playback does at the end of a page: repeat the selection, go on to the next page, or
 * stop. The preferences store the constant's name.
 */
public enum RepeatMode {
  REPEAT_SELECTION,
  REPEAT_OFF_CONTINUE_TO_NEXT_PAGE,
  REPEAT_OFF_STOP_AT_END_OF_PAGE;

  /**
   * Null for a null or unknown name.
   */
  public static RepeatMode fromString(String name) {
    for (RepeatMode mode : values()) {
      // Exact, case-sensitive match on the constant's name. Unlike valueOf, an unknown or null
      // name gives null rather than throwing.
      if (mode.name().equals(name)) return mode;
    }
    return null;
  }

}
