package app.config;

/**
 * A part of an image: its left x, top y and width. Values strictly between 0 and 2 are fractions of
 * the image size, other values are pixels; the height follows the view's shape.
 */
public class ImagePosition {
    /**
     * The fields are public and mutable, so anything that holds the position can change it.
     */
    public float x;
    public float y;
    public float width;

    public ImagePosition(float x, float y, float width) {
        this.x = x;
        this.y = y;
        this.width = width;
    }
}
