package app.audio;

import android.content.Context;

import java.io.IOException;
import java.io.UncheckedIOException;

import app.reader.AppContainer;
import app.reader.AudioTiming;
import app.reader.Chapter;
import app.reader.ChapterAudio;
import app.reader.Passage;

/**
 * Tracks the chapter whose audio is current (the page shown), and loads a chapter's timings of
 * timed audio from its book's timing file in the collection's folder of the assets.
 */
public class ChapterTracker {
    private final Context context;
    private final AppContainer container;
    private Chapter book = null;
    private Passage chapter = null;

    public ChapterTracker(Context context, AppContainer container) {
        this.context = context;
        this.container = container;
    }

    /**
     * The chapter shown; nothing in the program plays a chapter's own audio, so nothing reads it.
     */
    public void setChapter(Chapter book, Passage chapter) {
        this.book = book;
        this.chapter = chapter;
    }

    /**
     * Once per chapter: the timings come with its audio.
     */
    public void loadTimings(Chapter book, Passage chapter) {
        ChapterAudio audio = book.getAudio(chapter);
        // Timings that are already loaded stay as they are, and a chapter without audio loads
        // none.
        if (audio != null && audio.getTiming() == null) {
            // A collection path of "C01" and a timing file of "JHN.txt" give the asset
            // "C01/JHN.txt".
            String path = container.findBookOf(book).getPath() + "/" + book.getTimingFile();
            try {
                audio.setTiming(new AudioTiming(context.getAssets().open(path)));
            } catch (IOException ex) {
                // A missing or unreadable timing file throws unchecked to the caller; the audio
                // keeps no timing.
                throw new UncheckedIOException(ex);
            }
        }
    }
}
