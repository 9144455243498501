package playback;

import java.util.ArrayList;

/**
 * The user's bookmarks.
 */
public class BookmarkList extends ArrayList {
}
