package layout;

/**
 * How many panes the reader shows: one collection, or two side by side.
 */
public enum PaneMode {
  SINGLE_PANE,
  TWO_PANE
}
