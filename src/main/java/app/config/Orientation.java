package app.config;

/**
 * The orientation of the screen.
 */
public enum Orientation {
    PORTRAIT, LANDSCAPE
}
