package app.video;

import java.util.regex.Pattern;

import app.util.StringUtils;

/**
 * A video of a chapter: a file (in the assets, a folder or a download) or an online video given by
 * its URL. The id is the definition's, by which the media sources find it.
 */
public class Video {
    // Web addresses, as opposed to file names
    private static final Pattern ONLINE = Pattern.compile("(?i)^https?://.*");
    // A URL that names a video file itself, which the page can play without an embedding player
    private static final Pattern DIRECT = Pattern.compile("(?i)^[^?#]*\\.(mp4|m4v|webm|3gp|ogv)([?#].*)?$");

    private final String id;
    private final String filename;
    private final String url;
    private String localPath = null;

    /**
     * The source is the video's URL when it is a web address, otherwise its file name.
     */
    public Video(String id, String source) {
        this.id = id;
        // Only http and https addresses, in any letter case, count as online; anything else is a
        // file name.
        boolean online = ONLINE.matcher(source).matches();
        // Exactly one of url and filename is set, so a video is a file or online, never both.
        this.url = online ? source : null;
        this.filename = online ? null : source;
    }

    public String getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFileVideo() {
        return filename != null;
    }

    public boolean isOnlineVideo() {
        return url != null;
    }

    public boolean isDirectUrl() {
        return url != null && DIRECT.matcher(url).matches();
    }

    /**
     * Where the file is stored on the device, once a folder or a download has provided it.
     */
    public boolean hasLocalPath() {
        // A path that is empty or only whitespace counts as none.
        return StringUtils.isNotBlank(localPath);
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * The URL of a video site's page with the player's parameters added to its query: whether the
     * video starts by itself and, when one is set, the format to play.
     */
    public static String buildUrl(String url, boolean autoplay, String videoFormat) {
        StringBuilder builder = new StringBuilder(url);
        // A URL that already has a query gets its parameters after &: "...?v=1" gives
        // "...?v=1&autoplay=1".
        builder.append(url.contains("?") ? "&" : "?");
        builder.append("autoplay=").append(autoplay ? 1 : 0);
        if (StringUtils.isNotBlank(videoFormat)) {
            builder.append("&format=").append(videoFormat);
        }
        return builder.toString();
    }
}
