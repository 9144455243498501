package app.plan;

import app.plans.PlanDatabase;

/**
 * Bundles a plan, one of its days and one item so they can be passed and cleared together.
 */
public class PlanItemRef {
	private Plan plan;
	private PlanDay day;
	private PlanItem item;
	private PlanDatabase database;

	/**
	 * The database that completeItem saves to, given when the container meets the app's context.
	 */
	public void setDatabase(PlanDatabase database) {
		this.database = database;
	}

	/**
	 * Makes the item the one being read and saves it as completed.
	 */
	public void completeItem(Plan plan, PlanDay day, PlanItem item) {
		set(plan, day, item);
		database.saveItemRef(this);
	}

	public void clear() {
		this.plan = null;
		this.day = null;
		this.item = null;
	}

	public Plan getPlan() {
		return this.plan;
	}

	public PlanDay getDay() {
		return this.day;
	}

	public PlanItem getItem() {
		return this.item;
	}

	public void set(Plan plan, PlanDay day, PlanItem item) {
		this.plan = plan;
		this.day = day;
		this.item = item;
	}

	/**
	 * Replaces only the item and keeps the plan and day.
	 */
	public void setItem(PlanItem item) {
		this.item = item;
	}
}
