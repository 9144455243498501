package app.config;

/**
 * The kind of media that a media request fetches.
 */
public enum MediaType {
    AUDIO,
    VIDEO
}
