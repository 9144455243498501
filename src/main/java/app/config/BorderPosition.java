package app.config;

/**
 * Where a border image sits around the page.
 */
public enum BorderPosition {
    /**
     * Corners are values of their own: find matches exactly, so TOP does not cover TOP_LEFT.
     */
    TOP, LEFT, RIGHT, BOTTOM, TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT
}
