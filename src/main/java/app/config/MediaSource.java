package app.config;

/**
 * Where the app definition says a video, or a book's audio, is found: by video (or book) id, its
 * location, and for a folder or a download the folder on the device or the address (without a
 * final slash).
 */
public class MediaSource {
    private final String id;
    private final MediaLocation location;
    private final String path;

    public MediaSource(String id, MediaLocation location, String path) {
        this.id = id;
        this.location = location;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public MediaLocation getLocation() {
        return location;
    }

    /**
     * The path or address of the file in the source's folder or under its address.
     */
    public String locate(String filename) {
        // The path and the filename are joined with one slash: "/sdcard/Audio" and "JHN01.mp3"
        // give "/sdcard/Audio/JHN01.mp3".
        return path + "/" + filename;
    }
}
