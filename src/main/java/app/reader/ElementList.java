package app.reader;

import java.util.ArrayList;

/**
 * Elements taken from a chapter, in order.
 */
public class ElementList extends ArrayList {
}
