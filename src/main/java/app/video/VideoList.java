package app.video;

import java.util.ArrayList;

/**
 * The videos of a chapter in page order; a video's index gives its page id ("VIDEO" + index).
 */
public class VideoList extends ArrayList<Video> {
}
