package app.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Finds the file behind a Uri, for media that is played from a local path.
 */
public class FileUtils {
    /**
     * A content Uri gives the file path that its provider keeps in the "_data" column. Any other
     * Uri (a file Uri), or a content Uri that its provider cannot resolve, gives its own path.
     */
    public static String getPath(Context context, Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null);
            if (cursor != null) {
                try {
                    // Only the first row is read
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return uri.getPath();
    }
}
