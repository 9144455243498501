package app.config;

/**
 * How a chapter's top image moves: NONE keeps it still; PAN_ZOOM moves and scales the shown part
 * from the animation's start position to its end position.
 */
public enum ImageAnimationType {
    NONE,
    PAN_ZOOM
}
