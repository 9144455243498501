package app.audio;

/**
 * Whether the reader's audio is playing; the audio search waits until it is off.
 */
public enum AudioMode {
    OFF, PLAYING
}
