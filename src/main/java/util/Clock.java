package util;

import java.util.Date;

/**
 * The time that stored dates are taken from.
 */
public class Clock {
	/**
	 * A new Date on each call, taken from the system time.
	 */
	public static Date now() {
		return new Date();
	}
}
