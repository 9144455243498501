package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.reader.AppContainer;
import app.tools.GraphicsUtils;
import styles.StyleRule;

/**
 * The fonts of the app's own text views. A style's font is its "font-family", read from the asset
 * fonts/<family>.ttf; a style without one, or a family without a file, takes the default typeface.
 */
public class FontManager {
    public static final FontManager INSTANCE = new FontManager();

    // The typefaces read so far, by family
    private final Map typefaces = new HashMap();

    private FontManager() {
    }

    public Typeface getTypeface(Context context, AppContainer container, String styleName) {
        // A style that is not found, or has no font-family, gives the default typeface.
        StyleRule style = container.getSettings().getStyles().findStyle(styleName);
        String family = style != null ? style.getProperty("font-family") : null;
        if (family == null) {
            return Typeface.DEFAULT;
        }
        // The first family named is the one the app ships
        family = family.split(",")[0].replace("'", "").replace("\"", "").trim();
        if (!typefaces.containsKey(family)) {
            // A family without a file is stored as the default typeface too, so each family's
            // asset is looked up once.
            typefaces.put(family, readTypeface(context, "fonts/" + family + ".ttf"));
        }
        return (Typeface) typefaces.get(family);
    }

    /**
     * Gives the view the typeface and the style's colour, when the style has one.
     */
    public void applyFont(AppContainer container, TextView view, String styleName, Typeface typeface) {
        view.setTypeface(typeface);
        String color = container.getSettings().getStyleValue(styleName, "color");
        if (color != null) {
            // A colour that cannot be read keeps the view's current colour.
            view.setTextColor(GraphicsUtils.parseColor(color, view.getCurrentTextColor()));
        }
    }

    private Typeface readTypeface(Context context, String path) {
        try {
            // Opening the asset first makes a missing file throw the IOException caught below,
            // which gives the default.
            context.getAssets().open(path).close();
            return Typeface.createFromAsset(context.getAssets(), path);
        } catch (IOException ex) {
            return Typeface.DEFAULT;
        }
    }
}
