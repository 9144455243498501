package reader;

import java.util.ArrayList;

/**
 * The attributes of a plan item, in file order.
 */
public class AttributeList extends ArrayList {
	public Attribute add(String type, String value) {
		Attribute attribute = new Attribute(type, value);
		add(attribute);
		// Returned so the caller can append the untagged lines that follow.
		return attribute;
	}
}
