package app.ui;

import android.app.ActivityManager;

/**
 * What the program learns of the device it runs on.
 */
public class AppEnvironment {
    /**
     * The audio search reads folders and fetches files, which a device under an automated test
     * harness must not do.
     */
    public static boolean isAudioSearchDisabled() {
        return ActivityManager.isRunningInTestHarness();
    }
}
