package app.widgets;

import android.app.Activity;
import android.content.Intent;

import config.AppSettings;

/**
 * Shares text through the app the user chooses: a send intent of plain text, in a chooser.
 */
public class ShareHelper {
    private final Activity activity;

    /**
     * Nothing of the settings shapes a plain-text share.
     */
    public ShareHelper(Activity activity, AppSettings settings) {
        this.activity = activity;
    }

    public void share(String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Only the text is sent; the title heads the chooser and is not shared.
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser is shown every time, even when a default app is set.
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
