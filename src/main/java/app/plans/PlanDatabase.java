package app.plans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import util.Clock;

import app.DatabaseComponent;
import app.AppComponent;

import app.reader.AppContainer;

import formats.DateFormats;

import java.util.Date;
import java.util.Iterator;

import data.DbUtils;

import app.plan.Plan;
import app.plan.PlanDay;
import app.plan.PlanItem;
import app.plan.PlanItemRef;
import app.plan.PlanState;

// Stores plan states and completed plan items in the database
public class PlanDatabase {
	/**
	 * Cached by openDatabase on first use and reused for this instance.
	 */
	private SQLiteDatabase database;
	private final Context context;
	private final AppContainer container;

	// ** Construction

	// Creates a new plan database
	public PlanDatabase(Context context, AppContainer container) {
		// Holds the application context, not the activity; getComponent requires it to implement
		// AppComponent.
		this.context = context.getApplicationContext();
		this.container = container;
	}

	// Creates the tables in the database if it does not already exist
	private void createTables(SQLiteDatabase database) {
		// Check if the plan state does not exist
		if (!DbUtils.tableExists(database, "plan_state")) {
			// Create the plan table
			database.execSQL(stateTableSql());
		}
		// Check if the plan progress does not exist
		if (!DbUtils.tableExists(database, "plan_progress")) {
			// Create the plan items table
			database.execSQL(this.progressTableSql());
		}
	}

	// Delete progress entry from database
	private void deleteProgress(Plan plan) {
		// Open the database
		SQLiteDatabase database = openDatabase();
		// Only delete from an existing database
		if ((database != null) && DbUtils.tableExists(database, "plan_progress")) {
			// The plan id is passed as a bound argument, not spliced into the SQL.
			database.execSQL("DELETE FROM plan_progress WHERE plan_id = ?", new Object[] {plan.getId()});
		}
	}

	// Gets the application component associated with this plan database
	private DatabaseComponent getComponent() {
		return ((AppComponent) context).getDatabaseComponent();
	}

	// Formats the given date as a string
	private String formatDate(Date date) {
		// Use the standard date format
		return DateFormats.getStandardFormat().format(date);
	}

	// Gets the current timestamp
	private String currentTimestamp() {
		return formatDate(Clock.now());
	}

	// Gets the app container associated with this plan database
	private AppContainer getContainer() {
		return container;
	}

	// Open the database
	private SQLiteDatabase openDatabase() {
		// Open the database
		if (database == null)
			database = getComponent().getDatabase();
		// Return database
		return database;
	}

	/**
	 * Append-only log, one row per completed item keyed by plan, day number and item index.
	 */
	private String progressTableSql() {
		return "CREATE TABLE plan_progress (" +
			"    id INTEGER PRIMARY KEY, " +
			"    plan_id TEXT, " +
			"    day INTEGER, " +
			"    item_index INTEGER, " +
			"    date DATETIME" +
			");";
	}

	// Generates the sql query for creating a plan state table
	private String stateTableSql() {
		// Append-only log: every state change inserts a row and older rows stay.
		return "CREATE TABLE plan_state (" +
			"    id INTEGER PRIMARY KEY, " +
			"    plan_id TEXT, " +
			"    state TEXT, " +
			"    date DATETIME" +
			");";
	}

	// ** Operations

	// Read completed items and plan states from database
	public void restorePlans() {
		// Ensure restoring is still required
		if (getContainer().getPlans().needsRestore()) {
			// Read the plans from the database
			try {
				// Open the database
				SQLiteDatabase database = openDatabase();
				// Only read from an existing database
				if (database != null) {
					// Read plan state
					if (DbUtils.tableExists(database, "plan_state")) {
						// Read table
						Cursor cursor = database.rawQuery("SELECT * FROM plan_state", null);
						// Rows are applied in read order, so for one plan a later row overwrites
						// an earlier one's state and date.
						if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							do {
								// Read state values
								String planId = cursor.getString(cursor.getColumnIndexOrThrow("plan_id"));
								String stateValue = cursor.getString(cursor.getColumnIndexOrThrow("state"));
								String dateValue = cursor.getString(cursor.getColumnIndexOrThrow("date"));
								// Find the plan
								Plan plan = getContainer().getPlans().getPlan(planId);
								// Create the state value
								PlanState state = PlanState.fromLabel(stateValue);

								// A row with an unknown state label is skipped
								if (plan != null && state != null) {
									// Set the plan state
									plan.setState(state);
									// Set the state date
									plan.setStartDateText(dateValue);
								}
							} while (cursor.moveToNext());
						}
						// Cleanup
						cursor.close();
					}
					// Read plan progress
					if (DbUtils.tableExists(database, "plan_progress")) {
						// Read all current plan progress
						Iterator i = getContainer().getPlans().iterator();
						// Only STARTED plans get progress, so restoring states first is required.
						while (i.hasNext()) {
							// Retrieve next plan
							Plan plan = (Plan) i.next();
							// Check if this plan was started
							if (plan.getState() == PlanState.STARTED) {
								// Ensure that plan is fully loaded
								if (!plan.isLoaded())
									getComponent().loadPlan(plan);

								// Query progress table 
								String progressQuery = "SELECT * FROM plan_progress WHERE plan_id = ?";
								// Execute progress query
								Cursor cursor = database.rawQuery(progressQuery, new String[] {plan.getId()});
								try {
									if (cursor.getCount() > 0) {
										cursor.moveToFirst();
										do {
											// Read item values
											int day = cursor.getInt(cursor.getColumnIndexOrThrow("day"));
											// An index beyond the day's items throws; the catch below
											// then abandons the remaining restore.
											int itemIndex = cursor.getInt(cursor.getColumnIndexOrThrow("item_index"));

											// Read the plan day
											PlanDay planDay =  plan.getDay(day);
											if (planDay != null)
											{
												// Read the plan item by item index
												PlanItem item = (PlanItem) planDay.getItems().get(itemIndex);
												if (item != null) {
													// Mark item as completed
													item.setCompleted(true);
												}
											}
										} while (cursor.moveToNext());
									}
								} finally {
									// Cleanup
									cursor.close();
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// The restore flag is still cleared below, so a failed restore is not retried.
				Log.e("Plans", "Failed to read plans from database: " + 
					(e.getMessage() != null ? e.getMessage() : ""));
			}

			// Clear the restore flag
			getContainer().getPlans().setNeedsRestore(false);
		}
	}

	// Save the plan item status to the database
	public boolean saveItemCompletion(Plan plan, PlanDay planDay, PlanItem planItem) {
		// Check if parameters are valid
		if (plan != null && planDay != null && planItem != null) {
			// Check if the item is already complete
			if (!planItem.isCompleted()) {
				// Check if the plan was already started
				if (plan.getState() != PlanState.STARTED) {
					// Set plan state to "Started"
					plan.setState(PlanState.STARTED);
					// Store the new plan state
					savePlanState(plan);
				}
				// Mark the item as complete
				planItem.setCompleted(true);

				// Check if there is no current day left
				if (plan.findFirstIncompleteDay() == null) {
					// Mark plan as complete
					plan.setState(PlanState.COMPLETED);
					// Store the new plan state
					savePlanState(plan);
				} else {
					// Get plan day index
					int planDayItemIndex = planDay.getItems().indexOf(planItem);
					// Write to Log for debug
					Log.i("Plans", "Plan Database - Item Completed: " +  plan.getId() + " Day " +  planDay.getNumber() + " Item " + planDayItemIndex); 

					// Save plan item day and index
					try {
						// Open the database
						SQLiteDatabase database = openDatabase();
						// Only create if the database exists
						if (database != null) {
							// Create any missing table
							createTables(database);
							// Create progress content
							ContentValues values = new ContentValues();
							// Add item values
							values.put("plan_id", plan.getId());
							// The day number is stored, not its position, matching plan.getDay on
							// restore.
							values.put("day", planDay.getNumber());
							values.put("item_index", planDay.getItems().indexOf(planItem));
							values.put("date", currentTimestamp());
							// Add row in progress table
							database.insert("plan_progress", null, values);
						}
						// Report saved
						return true;
					} catch (Exception e) {
						Log.e("Plans", "Failed to save plan item to database: " + 
							(e.getMessage() != null ? e.getMessage() : ""));
						// Report failed
						return false;
					}
				}
			}
		}
		// Nothing to save
		return true;
	}

	// Save the plan item to the database
	public boolean saveItemRef(PlanItemRef itemRef) {
		// Delegates to saveItemCompletion with the plan, day and item held by the reference.
		return saveItemCompletion(itemRef.getPlan(), itemRef.getDay(), itemRef.getItem());
	}

	// Save the state of the selected plan
	public boolean savePlanState(Plan plan) {
		// Check if plan is valid
		if (plan != null) {
			// Log for debug
			Log.i("Plans", "Saving to Plan Database: " +  plan.getId() + " State: " +  plan.getState().getLabel());
			// When entering new plan state we must update date
			plan.setStartDate(Clock.now());

			// Save plan state
			try {
				// Open the database
				SQLiteDatabase database = openDatabase();
				// Only create if the database exists
				if (database != null) {
					// Create any missing table
					createTables(database);
					// Create state content
					ContentValues values = new ContentValues();
					// Add state values
					values.put("plan_id", plan.getId());
					// Each save inserts a new row; restorePlans lets later rows win.
					values.put("state", plan.getState().getLabel());
					values.put("date", formatDate(plan.getStartDate()));
					// Add row in state table
					database.insert("plan_state", null, values);

					// Check if we stopped or completed the plan
					if (plan.getState() == PlanState.CANCELLED || plan.getState() == PlanState.COMPLETED) {
						// Remove any plan progress for the current plan
						deleteProgress(plan);
					}
				}
				// Report saved
				return true;
			} catch (Exception e) {
				// Returns false only on an exception; a null database or null plan still reports
				// true.
				Log.e("Plans", "Failed to save plan state to database: " + 
					(e.getMessage() != null ? e.getMessage() : ""));
				// Report failed
				return false;
			}
		} else
			// Nothing to save
			return true;
	}
}
