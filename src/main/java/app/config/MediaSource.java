package app.config;

/**
 * Where the app definition says a video is found, by video id.
 */
public class MediaSource {
    private final String id;
    private final MediaLocation location;

    public MediaSource(String id, MediaLocation location) {
        this.id = id;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public MediaLocation getLocation() {
        return location;
    }
}
