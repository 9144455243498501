package data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Questions about an SQLite database.
 */
public class DbUtils {
	public static boolean tableExists(SQLiteDatabase database, String table) {
		// the schema table lists every table by name
		Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {table});
		// Above zero only when a table has the name given; = compares it with the case as stored.
		boolean exists = cursor.getCount() > 0;
		cursor.close();
		return exists;
	}
}
