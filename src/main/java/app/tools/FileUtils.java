package app.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Finds the file behind a Uri, for media that is played from a local path, and fetches media into
 * a file.
 */
public class FileUtils {
    /**
     * A content Uri gives the file path that its provider keeps in the "_data" column. Any other
     * Uri (a file Uri), or a content Uri that its provider cannot resolve, gives its own path.
     */
    public static String getPath(Context context, Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A provider may return no cursor, and then the Uri's own path is used.
            Cursor cursor = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null);
            if (cursor != null) {
                try {
                    // Only the first row is read
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return cursor.getString(0);
                    }
                } finally {
                    // Closed on every path, including the return inside the try.
                    cursor.close();
                }
            }
        }
        return uri.getPath();
    }

    /**
     * Fetches the URL into the file, unless the file was fetched before; a failed download leaves
     * no file. True when the file is there.
     */
    public static boolean download(String url, File target) {
        // An existing file is never fetched again.
        if (target.exists()) {
            return true;
        }
        target.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, target.toPath());
            return true;
        } catch (IOException ex) {
            Log.w("Download", "Cannot fetch " + url + ": " + ex.getMessage());
            // The copy may have written part of the file before failing. Deleting it stops the
            // exists check above from taking it as done.
            target.delete();
            return false;
        }
    }
}
