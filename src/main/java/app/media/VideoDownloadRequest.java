package app.media;

import android.content.Context;

import java.io.File;

import app.config.MediaLocation;
import app.config.MediaSource;
import app.video.Video;

/**
 * A video to fetch: from its source's folder or download address into the program's own "videos"
 * folder, where it is then played.
 */
public class VideoDownloadRequest {
    private final MediaSource source;
    private final Video video;

    public VideoDownloadRequest(MediaSource source, Video video) {
        this.source = source;
        this.video = video;
    }

    public Video getVideo() {
        return video;
    }

    /**
     * A folder's file is fetched through its file URL.
     */
    public String getUrl() {
        String location = source.locate(video.getFilename());
        // A folder path becomes a file URI, e.g. /sdcard/v.mp4 gives file:/sdcard/v.mp4, so both
        // kinds load as URLs.
        return source.getLocation() == MediaLocation.FOLDER ? new File(location).toURI().toString() : location;
    }

    public File getTargetFile(Context context) {
        // The app's private files folder: writing here needs no storage permission.
        return new File(context.getFilesDir(), "videos/" + video.getFilename());
    }
}
