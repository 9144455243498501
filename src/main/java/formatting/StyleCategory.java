package formatting;

/**
 * The kind of block a paragraph marker makes.
 */
public enum StyleCategory {
  /**
   * The names must match the first column of ElementStyle's marker rows, which valueOf reads.
   */
  PARAGRAPH,
  POETRY,
  LIST
}
