package formats;

import java.text.DateFormat;

import app.plan.Plan;

/**
 * The formats that dates are stored in.
 */
public class DateFormats {
	/**
	 * The one that plans read their stored dates with, so a stored date reads back.
	 */
	public static DateFormat getStandardFormat() {
		// Store and read dates with this same format so they read back as written.
		return Plan.dateFormat();
	}
}
