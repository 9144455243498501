package app.media;

import java.io.File;

/**
 * Where the audio search keeps the files it downloads.
 */
public class AudioSearchConfig {
    /**
     * The parent folder; the search adds a subfolder named by each collection's id.
     */
    private final File downloadFolder;

    public AudioSearchConfig(File downloadFolder) {
        this.downloadFolder = downloadFolder;
    }

    public File getDownloadFolder() {
        return downloadFolder;
    }
}
