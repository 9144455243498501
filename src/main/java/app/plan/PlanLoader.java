/*
 * Parses a plan's text lines into a Plan. Backslash lines carry a tag and content, and other lines
 * continue the last attribute. A day tag starts a new PlanDay, and ref and notes add items to that
 * day. Other non-comment tags become attributes of the current reference item; outside an item,
 * id, title, descr and img set plan fields. Parsing depends on line order, and the plan is marked
 * loaded at the end, so its day count then comes from the parsed days.
 */
package app.plan;

import java.util.AbstractCollection;
import java.util.List;

import app.reader.AppContainer;
import reader.Attribute;
import config.AppSettings;
import tags.TagRegistry;
import tags.TagType;
import tags.Tags;
import text.LocalizedText;
import utils.TextUtils;

public class PlanLoader {
	private final AppContainer host;

	public PlanLoader(AppContainer host) {
		this.host = host;
	}

	private TagRegistry getTagSettings() {
		AppSettings settings = host.getSettings();

		return settings.getPlanTags();
	}

	private boolean isDayTag(String tag) {
		return tag.equalsIgnoreCase("day");
	}

	/**
	 * A leading [locale] prefix picks the language: [fr] Bonjour stores Bonjour under fr. Text
	 * without the prefix goes under the default language.
	 */
	private static void appendText(LocalizedText targetTranslatable, String text) {
		if (text != null && text.startsWith("[")) {
			int index = text.indexOf("]");
			String locale = text.substring(1, index);
			String value = text.substring(index + 1).trim();

			targetTranslatable.setText(locale, value);
		} else {
			targetTranslatable.setText(LocalizedText.DEFAULT_LANGUAGE, text);
		}
	}

	public void load(Plan plan, List lines) {
		TagRegistry settings = getTagSettings();

		String currentTag = "";
		String firstTag = "";
		boolean firstLine = true;
		Attribute currentAttribute = null;
		PlanDay currentDay = null;
		PlanItem currentItem = null;

		for (Object o : lines) {
			String line = (String) o;

			String content = "";

			if (firstLine) {
				line = TextUtils.removeByteOrderMark(line);
			}

			if (line.startsWith("\\")) {
				int pos = line.indexOf(" ");
				if (pos > 0) {
					currentTag = line.substring(1, pos);

					// indexTag is the position of the space after the tag, so content starts one
					// past it: for \ref Gen 1 the tag is ref and the content is Gen 1.
					int indexTag = currentTag.length() + 1;
					int indexContent = indexTag + 1;
					int endIndex = line.length();

					// For \day 3 Week one, spaces are skipped, 3 goes to firstTag, and the rest,
					// Week one, becomes content.
					if (isDayTag(currentTag)) {
						// \day <number> followed by optional text

						while (indexContent < endIndex) {
							if (line.charAt(indexContent) != ' ') {
								break;
							}
							indexContent++;
						}
						firstTag = "";
						while (indexContent < endIndex) {
							if (line.charAt(indexContent) == ' ') {
								break;
							}
							firstTag += line.charAt(indexContent);
							indexContent++;
						}
						while (indexContent < endIndex) {
							if (line.charAt(indexContent) != ' ') {
								break;
							}
							indexContent++;
						}
						content = line.substring(indexContent);
					} else {
						if (indexContent <= endIndex) {
							content = line.substring(indexContent);
						} else {
							content = "";
						}

						// otherwise the tag is kept as part of the content
						if (Tags.isUndefined(settings.getTag(currentTag)) || currentTag.contains("*")) {
							content = "\\" + currentTag + " " + content;
							currentTag = "";
						}

						firstTag = "";
					}
				} else {
					// A bare tag with no space, such as \day, has empty content and no day number.
					currentTag = line.substring(1);
					content = "";
					firstTag = "";
				}
			} else {
				currentTag = "";
				content = line;
			}

			if (TextUtils.isNotEmpty(currentTag)) {
				AbstractCollection commands = Tags.getTypes(settings.getTag(currentTag));

				if (currentTag.equalsIgnoreCase("day")) {
					// a missing or invalid day number adds the next day
					int dayNumber = TextUtils.toInt(firstTag);
					currentDay = (dayNumber > 0 ? plan.addDay(dayNumber) : plan.addNextDay());
					currentItem = null;
					currentAttribute = null;
				} else if (currentTag.equalsIgnoreCase("ref")) {
					if (currentDay != null) {
						currentItem = currentDay.addReferenceItem(content);
					}
				} else if (currentTag.equalsIgnoreCase("notes")) {
					if (currentDay != null) {
						currentDay.addNotesItem(content);
					}
				} else if (currentItem != null && !commands.contains(TagType.COMMENT)) {
					currentAttribute = currentItem.addAttribute(currentTag, content);
				} else if (currentTag.equalsIgnoreCase("id")) {
					plan.setId(content);
				} else if (currentTag.equalsIgnoreCase("title")) {
					appendText(plan.getTitle(), content);
				} else if (currentTag.equalsIgnoreCase("descr")) {
					appendText(plan.getDescription(), content);
				} else if (currentTag.equalsIgnoreCase("img")) {
					// The image path is kept only when the settings allow images.
					if (host.getSettings().hasImages()) {
						plan.setImage(content);
					}
				}
			} else {
				// Untagged non-empty lines append to the most recent attribute. A day tag resets
				// it, so text right after a day line is dropped until a new attribute starts.
				if (currentAttribute != null && TextUtils.isNotEmpty(content)) {
					currentAttribute.appendLine(content);
				}
			}

			firstLine = false;
		}

		plan.setLoaded(true);
	}
}
