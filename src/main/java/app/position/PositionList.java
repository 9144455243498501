package app.position;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The positions of a page's elements in the order the page reported them, which is top to bottom.
 */
public class PositionList implements Iterable<Position> {
    /**
     * Kept in report order; findIdAt and getPositionBefore rely on it running top to bottom.
     */
    private final List<Position> positions = new ArrayList<Position>();

    public void add(String id, int y) {
        positions.add(new Position(id, y));
    }

    public boolean contains(String id) {
        return find(id) != null;
    }

    /**
     * The y of the element, or -1 when the element is unknown.
     */
    public int getPosition(String id) {
        Position position = find(id);
        return position != null ? position.getY() : -1;
    }

    /**
     * The id of the element that y falls in: the last one that starts at or before y. Without
     * offset only an element that starts exactly at y counts. Null when there is none.
     */
    public String findIdAt(int y, boolean offset) {
        // With offset, y 150 between elements at 100 and 200 gives the one at 100; without offset
        // it gives null.
        String id = null;
        for (Position position : positions) {
            // The entries run top to bottom, so the first one below y ends the search
            if (position.getY() > y) {
                break;
            }
            if (offset || position.getY() == y) {
                id = position.getId();
            }
        }
        return id;
    }

    /**
     * The y of the last element that starts above y, or 0 when there is none.
     */
    public int getPositionBefore(int y) {
        // Also 0 when y is at or above the first element's top.
        int before = 0;
        for (Position position : positions) {
            if (position.getY() >= y) {
                break;
            }
            before = position.getY();
        }
        return before;
    }

    @Override
    public Iterator<Position> iterator() {
        return positions.iterator();
    }

    /**
     * The first entry wins if an id was reported twice.
     */
    private Position find(String id) {
        for (Position position : positions) {
            if (position.getId().equals(id)) {
                return position;
            }
        }
        return null;
    }
}
