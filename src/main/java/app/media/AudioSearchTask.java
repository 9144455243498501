package app.media;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.config.MediaSource;
import app.reader.AppContainer;
import app.reader.AudioFile;
import app.reader.Chapter;
import app.reader.ChapterAudio;
import app.tools.FileUtils;

/**
 * Looks for the audio files of a book's chapters where the book's audio sources say: in a folder on
 * the device, or under a download address, from which a file is fetched into the search's download
 * folder (a folder for each collection). What it finds is kept with the chapters' audio.
 */
public class AudioSearchTask extends AsyncTask<Void, Void, Map> {
    /**
     * Set through the setters before the task runs; doInBackground reads all three without checks.
     */
    private AudioSearchConfig config;
    private AppContainer library;
    private Chapter book;

    public void setConfig(AudioSearchConfig config) {
        this.config = config;
    }

    public void setLibrary(AppContainer library) {
        this.library = library;
    }

    public void setBook(Chapter book) {
        this.book = book;
    }

    /**
     * Each chapter's file is taken from the first source that has it.
     */
    @Override
    protected Map doInBackground(Void... params) {
        Map found = new HashMap();
        // Each collection downloads into its own folder named by its id, so equal file names in
        // different collections do not collide.
        File downloads = new File(config.getDownloadFolder(), library.findBookOf(book).getId());
        for (Object a : book.getAudioFiles()) {
            ChapterAudio audio = (ChapterAudio) a;
            Iterator sources = book.getAudioSources().iterator();
            File file = null;
            // Sources are tried in their listed order, and the loop stops at the first that yields
            // a file, so later sources are not asked.
            while (file == null && sources.hasNext()) {
                file = find((MediaSource) sources.next(), audio.getFilename(), downloads);
            }
            // A chapter that no source has gets no entry and keeps its audio as it was.
            if (file != null) {
                // Measuring happens here, off the main thread, because it reads the file's
                // metadata.
                found.put(audio, new AudioFile(file.getPath(), measure(file)));
            }
        }
        return found;
    }

    @Override
    protected void onPostExecute(Map found) {
        // The chapters' audio is changed only here, on the main thread, once the whole search is
        // done.
        for (Object o : found.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            ((ChapterAudio) entry.getKey()).setFile((AudioFile) entry.getValue());
        }
    }

    /**
     * The file in the source; null when it has none.
     */
    private File find(MediaSource source, String filename, File downloads) {
        switch (source.getLocation()) {
            case FOLDER:
                File file = new File(source.locate(filename));
                return file.exists() ? file : null;
            case DOWNLOAD:
                // A file fetched before is not fetched again
                File target = new File(downloads, filename);
                return FileUtils.download(source.locate(filename), target) ? target : null;
            default:
                // An online audio service (FCBH) is no source that this program reads
                return null;
        }
    }

    /**
     * The file's length in milliseconds; 0 when its metadata gives none.
     */
    private long measure(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : 0L;
        } finally {
            // Released in finally so the retriever is freed even when setDataSource or the parse
            // fails.
            try {
                retriever.release();
            } catch (IOException ex) {
                Log.w("AudioSearch", "Cannot release the retriever: " + ex.getMessage());
            }
        }
    }
}
