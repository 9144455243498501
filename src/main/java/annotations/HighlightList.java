package annotations;

import java.util.ArrayList;

/**
 * The user's highlights, in the order they were made.
 */
public class HighlightList extends ArrayList {
}
