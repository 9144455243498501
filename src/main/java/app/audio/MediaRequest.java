package app.audio;

import app.config.MediaType;
import app.video.Video;

/**
 * What became of fetching a media file: the kind of media, its video, and whether it succeeded.
 */
public class MediaRequest {
    /**
     * All fields are set once, and a failed request still carries its type and video.
     */
    private final MediaType mediaType;
    private final Video video;
    private final boolean successful;

    public MediaRequest(MediaType mediaType, Video video, boolean successful) {
        this.mediaType = mediaType;
        this.video = video;
        this.successful = successful;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public Video getVideo() {
        return video;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
