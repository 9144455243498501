package app.config;

/**
 * How the picture-book player runs: independent of the app (config "player-independent") or
 * inside it.
 */
public class PictureBookPlayer {
    private final boolean independent;

    public PictureBookPlayer(boolean independent) {
        this.independent = independent;
    }

    public boolean isIndependent() {
        return independent;
    }
}
