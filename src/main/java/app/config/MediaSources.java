package app.config;

import java.util.ArrayList;

/**
 * The video sources of the app definition.
 */
public class MediaSources extends ArrayList {
    /**
     * Null when the definition names no source for the video.
     */
    public MediaSource find(String videoId) {
        for (Object o : this) {
            MediaSource source = (MediaSource) o;
            // The first source with the id wins, and ids are compared with case.
            if (source.getId().equals(videoId)) {
                return source;
            }
        }
        return null;
    }
}
