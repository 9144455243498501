package app.config;

/**
 * Sorts the style rules of the definition: the app's own "ui.*" rules and "highlighting" are
 * settings that the app's code reads, not page CSS, so they are never sent to the page.
 */
public class CssSelectors {
    public static boolean isExcluded(String selector) {
        // Only the prefix counts: a selector with "ui." anywhere else is still sent.
        return selector.startsWith("ui.") || selector.equals("highlighting");
    }
}
