package app.ui;

/**
 * The parts of the program that the place it runs in may turn off.
 */
public class AppEnvironment {
    /**
     * Nothing in the program turns the audio search off: a book whose definition gives audio
     * sources is searched on any device.
     */
    public static boolean isAudioSearchDisabled() {
        // Constant, so callers never take the disabled branch.
        return false;
    }
}
