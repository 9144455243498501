package app.reader;

import java.util.ArrayList;

/**
 * A list of books.
 */
public class ChapterList extends ArrayList {
}
