package app.position;

/**
 * An element of the page (a verse or a section heading) and its top in document coordinates.
 */
public class Position {
    private final String id;
    /**
     * In document coordinates, not screen pixels, so it holds while the page scrolls.
     */
    private final int y;

    public Position(String id, int y) {
        this.id = id;
        this.y = y;
    }

    public String getId() {
        return id;
    }

    public int getY() {
        return y;
    }
}
