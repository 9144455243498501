/*
 * Models one reading plan: its id, localized title and description, image, progress state, start
 * date and an ordered list of days whose items carry the reading progress. Days are appended in
 * order by addDay or addNextDay, and getDay, findFirstIncompleteDay and isItemReachable all read
 * that list order. Until setLoaded(true) is called the days may not be present, so getDayCount
 * reports the separately stored declared count instead of the list size.
 */
package app.plan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import text.LocalizedText;
import utils.TextUtils;

public class Plan {
	private final List days = new ArrayList();
	private final LocalizedText title = new LocalizedText();
	private final LocalizedText description = new LocalizedText();
	private boolean loaded = false;
	private String id;
	private int dayCount;
	private String image;

	private PlanState state = PlanState.AVAILABLE;
	private String name;
	private Date startDate;

	/**
	 * Returns null for null or empty text and for text the pattern cannot parse; the
	 * ParseException is swallowed, so callers only need to test for null.
	 */
	public static Date parseDate(String startDateText) {
		Date startDate = null;
		if (TextUtils.isNotEmpty(startDateText)) {
			try {
				startDate = dateFormat().parse(startDateText);
			} catch (ParseException ex) {
			}
		}
		return startDate;
	}

	/**
	 * A new formatter is built on each call because SimpleDateFormat keeps mutable state between
	 * uses; Locale.US keeps parsing independent of the default locale.
	 */
	public static SimpleDateFormat dateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setState(PlanState state) {
		this.state = state;
	}

	/**
	 * Empty or unparseable text leaves the existing start date unchanged rather than clearing it.
	 */
	public void setStartDateText(String startDateText) {
		Date startDate = parseDate(startDateText);
		if (startDate != null) {
			setStartDate(startDate);
		}
	}

	public void setStartDate(Date date) {
		this.startDate = date;
	}

	public PlanDay addNextDay() {
		// Numbering continues from the last day's number, not from the list size: with days
		// numbered 1, 2 and 5 the next day is 6, and an empty plan starts at 1.
		int dayNumber = 1;
		int count = days.size();
		if (!this.days.isEmpty()) {
			PlanDay day = (PlanDay) days.get(count - 1);
			dayNumber = day.getNumber() + 1;
		}

		return addDay(dayNumber);
	}

	public PlanDay addDay(int dayNumber) {
		PlanDay day = new PlanDay(dayNumber);
		days.add(day);
		return day;
	}

	public void resetProgress() {
		for (PlanDay day : (List<PlanDay>) getDays()) {
			day.resetItems();
		}
	}

	/**
	 * dayNumber is 1-based and is used as a list position, so day numbers must match their
	 * positions. Returns null when dayNumber is past the loaded days.
	 */
	public PlanDay getDay(int dayNumber) {
		return dayNumber <= days.size() ? (PlanDay) days.get(dayNumber - 1) : null;
	}

	public int getDayCount() {
		return isLoaded() ? days.size() : this.dayCount;
	}

	public List getDays() {
		return this.days;
	}

	public LocalizedText getDescription() {
		return this.description;
	}

	public String getId() {
		return this.id;
	}

	public String getImage() {
		return this.image;
	}

	public PlanDay findFirstIncompleteDay() {
		// A day with no items counts as complete, so it is never returned; null means every day is
		// complete or there are no days.
		for (PlanDay day : (List<PlanDay>) getDays()) {
			if (!day.isComplete()) {
				return day;
			}
		}
		return null;
	}

	public String getName() {
		return this.name;
	}

	public PlanState getState() {
		return state;
	}

	public Date getStartDate() {
		return this.startDate;
	}

	public LocalizedText getTitle() {
		return this.title;
	}

	public boolean hasDescription() {
		return description.hasText();
	}

	public boolean hasImage() {
		return hasImagePath();
	}

	public boolean hasImagePath() {
		return TextUtils.isNotEmpty(image);
	}

	public boolean hasTitle() {
		return title.hasText();
	}

	/**
	 * True only when no uncompleted item other than requiredItem exists in the loaded
	 * days. Once reachable becomes false it stays false; the break only leaves the current day.
	 */
	public boolean isItemReachable(PlanItem requiredItem) {
		boolean reachable = true;

		int count = days.size();
		for (int d = count - 1; d >= 0; d--) {
			PlanDay day = (PlanDay) getDays().get(d);

			if (!day.isComplete()) {
				for (PlanItem item : (List<PlanItem>) day.getItems()) {
					if (!item.isCompleted() && item != requiredItem) {
						reachable = false;
						break;
					}
				}
			}
		}

		return reachable;
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public void setDayCount(int dayCount) {
		this.dayCount = dayCount;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setLoaded(boolean planLoaded) {
		this.loaded = planLoaded;
	}
}
