package app.plan;

import reader.Attribute;
import reader.AttributeList;
import app.reader.ProgressToken;

/**
 * One entry of a plan day: either a content token or text, plus optional tagged attributes and a
 * completed flag that defaults to false.
 */
public class PlanItem {
	private ProgressToken content;
	private String text;
	private AttributeList attributes;
	private boolean completed;

	public Attribute addAttribute(String type, String value) {
		return getAttributes().add(type, value);
	}

	/**
	 * Creates the list on first use. hasAttributes() never creates it.
	 */
	public AttributeList getAttributes() {
		if (attributes == null) {
			attributes = new AttributeList();
		}
		return attributes;
	}

	public ProgressToken getContent() {
		return this.content;
	}

	public String getText() {
		return this.text;
	}

	public boolean hasAttributes() {
		return attributes != null && !attributes.isEmpty();
	}

	public boolean hasContent() {
		return content != null;
	}

	/**
	 * Opens an item that has no reference to read.
	 */
	public void open() {
		// a notes item has nothing to open: its text stands on its day's page
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public void setContent(ProgressToken content) {
		this.content = content;
	}

	public void setText(String text) {
		this.text = text;
	}
}
