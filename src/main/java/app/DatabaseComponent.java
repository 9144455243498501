package app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.plan.Plan;

/**
 * The program's SQLite database. The stores that use it (plans, annotations) create their own
 * tables when they first write.
 */
public class DatabaseComponent {
	private final Context context;
	private final SQLiteOpenHelper helper;

	public DatabaseComponent(Context context) {
		this.context = context;
		// Version 1 with empty callbacks: opening the file creates no table and never upgrades
		// one.
		this.helper = new SQLiteOpenHelper(context, "program.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
		};
	}

	/**
	 * Opens the file on first use; later calls give the same open database.
	 */
	public SQLiteDatabase getDatabase() {
		return helper.getWritableDatabase();
	}

	/**
	 * Reads the plan's file, as the app's content manager reads all of its content.
	 */
	public void loadPlan(Plan plan) {
		((AppComponent) context.getApplicationContext()).getContentManager().loadPlan(plan);
	}
}
