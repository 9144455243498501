package app.media;

import app.audio.AudioPlayer;

/**
 * The host activity plays the audio files of the content that the reader's pages ask for.
 */
public interface OnAudioEventListener {
    /**
     * The host gets the listener with the file, for when its playback completes.
     */
    void playAudioFile(String id, AudioPlayer.OnCompletionListener listener);
}
