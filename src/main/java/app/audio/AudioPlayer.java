package app.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays an audio file of the content with Android's MediaPlayer: a file on the device (an absolute
 * path, as the audio search keeps them) or a file of the "audio" folder, in the app's files dir
 * (content installed there) or else in the assets. The listener is told when the file ends.
 */
public class AudioPlayer {
    private final Context context;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    /**
     * A file that cannot be played, or no file, ends at once. The listener may be null.
     */
    public void play(String file, final OnCompletionListener listener) {
        // Each call makes a new player, and nothing here stops an earlier one, so plays can
        // overlap.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            if (file == null) {
                throw new IOException("No audio file");
            }
            File installed = new File(context.getFilesDir(), "audio/" + file);
            // An absolute path is used as it is; otherwise a copy installed in the files dir wins
            // over the asset with the same name.
            if (file.startsWith("/") || installed.exists()) {
                mediaPlayer.setDataSource(file.startsWith("/") ? file : installed.getPath());
            } else {
                // openFd works only for assets stored uncompressed; a compressed one throws
                // FileNotFoundException, which ends the play at once below.
                AssetFileDescriptor descriptor = context.getAssets().openFd("audio/" + file);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor can be closed once setDataSource has returned.
                descriptor.close();
            }
            // prepare blocks the calling thread until the file is ready to play.
            mediaPlayer.prepare();
        } catch (IOException ex) {
            Log.e("Audio", "Cannot play " + file + ": " + ex.getMessage());
            // On failure the listener runs before play returns, on the caller's thread.
            mediaPlayer.release();
            finish(listener);
            return;
        }
        // The player is released when the file ends; MediaPlayer also ends a file at an error
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
                finish(listener);
            }
        });
        // The completion listener is set before start, so an end is never missed.
        mediaPlayer.start();
    }

    private void finish(OnCompletionListener listener) {
        if (listener != null) {
            listener.onCompletion(this);
        }
    }

    public interface OnCompletionListener {
        void onCompletion(AudioPlayer player);
    }
}
