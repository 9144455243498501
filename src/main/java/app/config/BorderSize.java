package app.config;

/**
 * The size the border images were designed for.
 */
public class BorderSize {
    private final int width;
    private final int height;

    /**
     * The values are not checked, so zero or negative sizes are kept as given.
     */
    public BorderSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
