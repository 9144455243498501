package app.config;

import java.util.ArrayList;

/**
 * The border images of the app definition.
 */
public class BorderImages extends ArrayList {
    /**
     * Null when no image is given for that position and orientation.
     */
    public BorderImage find(BorderPosition position, Orientation orientation) {
        // The first match wins, so a later image with the same position and orientation is never
        // returned.
        for (Object o : this) {
            BorderImage image = (BorderImage) o;
            if (image.getPosition() == position && image.getOrientation() == orientation) {
                return image;
            }
        }
        return null;
    }
}
