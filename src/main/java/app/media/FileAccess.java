package app.media;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import app.config.MediaLocation;
import app.config.MediaSource;

/**
 * Whether the program may read or write where a media source lives. A folder on the device needs
 * the user's permission to read videos; the assets, and the program's own folder where downloads
 * go, need none.
 */
public class FileAccess {
    private final Activity activity;

    public FileAccess(Activity activity) {
        this.activity = activity;
    }

    /**
     * Without the permission the user is asked for it, under the read request code, and the
     * answer is false until it is given. The write request code goes unused: nothing is written
     * outside the program's own folder.
     */
    public boolean isAllowed(MediaSource source, int readRequestCode, int writeRequestCode) {
        // Assets and downloads need no permission, so only a device folder is checked.
        if (source.getLocation() != MediaLocation.FOLDER) {
            return true;
        }
        // From Android 13 (TIRAMISU), reading videos has its own media permission; before that,
        // the storage permission covers them.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The user's answer comes later, in the activity's permission result under
        // readRequestCode.
        activity.requestPermissions(new String[] {permission}, readRequestCode);
        return false;
    }
}
