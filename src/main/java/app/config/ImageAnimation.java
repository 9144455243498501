package app.config;

/**
 * The animation of a chapter's top image: its type and the parts of the image shown at the start
 * and at the end. The size is that of the loaded image, set when it is shown.
 */
public class ImageAnimation {
    private final ImageAnimationType type;
    private final ImagePosition start;
    private final ImagePosition end;
    /**
     * Both stay 0 until the loaded image's size is set, so anything that reads them earlier gets
     * 0.
     */
    private int width = 0;
    private int height = 0;

    /**
     * The positions are kept as given. Their fields are public, so changes made through another
     * holder show here.
     */
    public ImageAnimation(ImageAnimationType type, ImagePosition start, ImagePosition end) {
        this.type = type;
        this.start = start;
        this.end = end;
    }

    public ImageAnimationType getType() {
        return type;
    }

    public ImagePosition getStart() {
        return start;
    }

    public ImagePosition getEnd() {
        return end;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
