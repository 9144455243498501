package app.config;

/**
 * A border image of the app definition: its position, the orientation it is for, and its asset file.
 */
public class BorderImage {
    private final BorderPosition position;
    private final Orientation orientation;
    private final String filename;

    /**
     * Position and orientation together are what BorderImages.find matches on.
     */
    public BorderImage(BorderPosition position, Orientation orientation, String filename) {
        this.position = position;
        this.orientation = orientation;
        this.filename = filename;
    }

    public BorderPosition getPosition() {
        return position;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public String getFilename() {
        return filename;
    }
}
