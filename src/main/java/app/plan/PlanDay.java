/*
 * Holds one numbered day's items in insertion order and derives completion by counting completed
 * items. PlanLoader fills it through the add methods, and the formatter reads the items back by
 * position.
 */
package app.plan;

import java.util.ArrayList;
import java.util.List;

import app.reader.ProgressToken;

public class PlanDay {
	private final List items;
	private int number;

	public PlanDay(int dayNumber) {
		this.number = dayNumber;
		this.items = new ArrayList();
	}

	public PlanItem addReferenceItem(String reference) {
		PlanItem item = new PlanItem();
		item.setContent(new ProgressToken(reference));
		items.add(item);
		return item;
	}

	/**
	 * Unlike addReferenceItem, this returns nothing, so the loader never attaches attributes to a
	 * notes item.
	 */
	public void addNotesItem(String notesMarkup) {
		PlanItem item = new PlanItem();
		item.setText(notesMarkup);
		items.add(item);
	}

	public void resetItems() {
		for (PlanItem item : (List<PlanItem>) getItems()) {
			item.setCompleted(false);
		}
	}

	public int countCompleted() {
		int count = 0;
		for (PlanItem item : (List<PlanItem>) getItems()) {
			if (item.isCompleted()) {
				count++;
			}
		}
		return count;
	}

	public int getNumber() {
		return this.number;
	}

	public List getItems() {
		return this.items;
	}

	/**
	 * Looks for the first uncompleted item after afterItem, else wraps to the first uncompleted
	 * item from the start, which can be afterItem itself. Example: A done, B, C done, D; after B
	 * gives D, and after D wraps to B. Returns null when afterItem is not in the list or every
	 * item is completed.
	 */
	public PlanItem nextItem(PlanItem afterItem) {
		PlanItem nextItem = null;

		int index = getItems().indexOf(afterItem);
		if (index >= 0) {
			// next uncompleted after the given item
			do {
				index++;
			} while (index < getItems().size() && ((PlanItem) getItems().get(index)).isCompleted());
			if (index < getItems().size()) {
				nextItem = (PlanItem) getItems().get(index);
			}

			// first uncompleted
			if (nextItem == null) {
				for (index = 0; index < getItems().size() && ((PlanItem) getItems().get(index)).isCompleted(); index++);
				if (index < getItems().size()) {
					nextItem = (PlanItem) getItems().get(index);
				}
			}
		}

		return nextItem;
	}

	/**
	 * An empty day counts as complete, since 0 completed equals 0 items.
	 */
	public boolean isComplete() {
		return countCompleted() == getItems().size();
	}
}
