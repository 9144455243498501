package app.plan;

import colors.ColorScheme;
import html.HtmlBuilder;
import html.OutputFormat;
import app.reader.AppContainer;
import config.AppSettings;
import core.BaseContainer;
import store.StoreVersion;
import styles.LineMode;
import styles.Style;
import styles.StyleRule;
import utils.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import text.TextChecks;

/**
 * Renders plan pages as HTML strings for three screens: the chooser that lists plans, a single day
 * with its items and a day-picker strip, and a plan's details with a start or continue button.
 * Each public render method calls reset, writes the shared head and style block, appends body
 * markup through the inherited builder, and returns getHtml, so one instance renders one page at a
 * time. The inherited output format chooses between the app and standalone HTML variants. The
 * embedded scripts navigate to element ids built here.
 */
public class PlanFormatter extends HtmlBuilder {
	private final AppContainer host;
	/**
	 * When non-empty, this is joined with a slash in front of every image and checkbox path; when
	 * null or empty, paths pass through unchanged.
	 */
	private String basePath;

	public PlanFormatter(AppContainer host) {
		this.host = host;
	}

	/**
	 * Formats as two-digit day, full month name and year in the display locale, falling back to US
	 * English. A null date gives an empty string, which renderDetails still inserts into its date
	 * line.
	 */
	private String formatDate(Date date) {
		String text = "";

		Locale locale = getLocale();
		DateFormat fmt = new SimpleDateFormat("dd MMMM yyyy", locale != null ? locale : Locale.US);
		if (date != null) {
			text = fmt.format(date);
		}

		return text;
	}

	/**
	 * Picks one of four image names: white on the dark theme and black otherwise, filled when
	 * completed and outline when not.
	 */
	private String checkboxImage(boolean completed) {
		String imageResourceName = null;

		if (this.getHost().getStore().isDarkTheme()) {
			if (completed) {
				imageResourceName = "ic_checkbox_24_white.png";
			} else {
				imageResourceName = "ic_checkbox_outline_24_white.png";
			}
		} else {
			if (completed) {
				imageResourceName = "ic_checkbox_24_black.png";
			} else {
				imageResourceName = "ic_checkbox_outline_24_black.png";
			}
		}

		return imageResourceName;
	}

	private String resolveImagePath(String image) {
		String path = image;

		if (TextUtils.isNotEmpty(basePath)) {
			path = basePath + "/" + image;
		}

		return path;
	}

	private AppContainer getHost() {
		return host;
	}

	/**
	 * Maps en and fr directly. Any other code maps to the first available locale whose lower-cased
	 * language equals it exactly, so an upper-case code never matches. Returns null when nothing
	 * matches, and each caller here then substitutes Locale.US.
	 */
	private Locale getLocale() {
		Locale locale = null;

		String localeCode = getHost().getSettings().getLanguage().getCode();

		switch (localeCode) {
		case "en":
			locale = Locale.US;
			break;

		case "fr":
			locale = Locale.FRENCH;
			break;

		default:
			// otherwise look the language up among the available locales
			Locale[] loc = Locale.getAvailableLocales();
			int length = loc.length;
			// The order returned by getAvailableLocales decides which country variant is chosen
			// when several share the language.
			for (int i = 0; i < length; i++) {
				Locale l = loc[i];
				if (l.getLanguage().toLowerCase().equals(localeCode)) {
					return l;
				}
			}
		}

		return locale;
	}

	/**
	 * Gives the abbreviated month name, capitalized; writeDaysScroller then upper-cases it fully.
	 */
	private String formatMonthName(Calendar cal) {
		Locale locale = getLocale();
		if (locale == null)
			locale = Locale.US;
		SimpleDateFormat fmt = new SimpleDateFormat("MMM", locale);
		return TextUtils.capitalize(fmt.format(cal.getTime()));
	}

	/**
	 * Looks up the title by the language id, a different key from the language code that getLocale
	 * uses.
	 */
	private String titleOf(Plan plan) {
		String locale = host.getSettings().getLanguage().getId();
		return plan.getTitle().getText(locale);
	}

	private String formatWeekday(Calendar cal) {
		Locale locale = getLocale();
		if (locale == null)
			locale = Locale.US;
		SimpleDateFormat fmt = new SimpleDateFormat("EEE", locale);
		return TextUtils.capitalize(fmt.format(cal.getTime()));
	}

	/**
	 * Defaults to the left side when the store has no current version.
	 */
	private boolean isCheckboxOnRight() {
		boolean checkboxOnRight = false;

		StoreVersion ver = getHost().getStore().getCurrentVersion();
		if (ver != null) {
			checkboxOnRight = ver.getLayout().isRightAligned();
		}

		return checkboxOnRight;
	}

	/**
	 * Writes the CSS inside the head: first the base styles, then each configured rule that has
	 * properties, then fixed rules for the page width and the day-picker strip.
	 */
	private void writeStyles() {
		AppSettings settings = getHost().getSettings();

		writeBasicStyles(settings.getBaseStyle(), getStyleOptions(), settings.getLayoutOptions(), pageStyle);

		// apply the configured font size to the chooser page
		if (settings.getFontSize() > 0) {
			Style font = settings.getStyles().findStyle("body.plan-chooser");
			if (font != null) {
				font.setProperty("font-size", settings.getFontSize() + "px");
			}
		}

		// add the configured styles
		ColorScheme colorScheme = settings.getColorScheme();
		String basicBackColor = settings.getBackgroundColor();
		// Full HTML output gets multi-line CSS, and other formats get each rule on one line.
		LineMode displayFormat = (format == OutputFormat.HTML ? LineMode.MULTI_LINE : LineMode.SINGLE_LINE);

		for (StyleRule style : (Iterable<StyleRule>) settings.getStyles()) {
			// Rules with blank or empty properties are left out, so no empty selector blocks are
			// written.
			if (!TextChecks.isBlank(style.getProperties()) && TextUtils.isNotEmpty(style.getProperties())) {
				addLine(style.toCss(colorScheme, basicBackColor, displayFormat, getDisplayMode()));
			}
		}

		addLine("#plan-page {");
		// Standalone HTML caps the page at 500px wide. In the app the tap highlight is removed
		// instead, and the transparent value overrides the rgba one where the browser supports it.
		if (getFormat() == OutputFormat.HTML) {
			addLine("    max-width: 500px;");
		} else {
			addLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
			addLine("    -webkit-tap-highlight-color: transparent;");
		}
		addLine("}");

		// The scroller keeps day boxes on one line and scrolls sideways with its scrollbar hidden
		// across browser engines.
		addLine(".plan-days-scroller { overflow-x: scroll; white-space: nowrap; margin-top: 6px; margin-bottom: 6px; }");
		addLine(".plan-days-scroller::-webkit-scrollbar { display: none; }");
		addLine(".plan-days-scroller { -ms-overflow-style: none; scrollbar-width: none; }");

		// Day boxes are 60px squares. The selected box gets thick borders, blank padding boxes
		// keep only a bottom border, and the content div is centred with an absolute translate.
		addLine(".plan-day-box { display: inline-block; position:relative; width: 60px; height: 60px; border: 1px solid; border-bottom: 3px solid; text-align: center; cursor: pointer; }");
		addLine(".plan-day-box.selected { border-top: 3px solid; border-left: 3px solid; border-right: 3px solid; border-bottom: 3px; padding-bottom: 2px; }");
		addLine(".plan-day-box.blank { border-top: 1px; border-left: 1px; border-right: 1px; border-bottom: 3px solid; }");

		addLine(".plan-day-box-content { position:absolute; top:50%; left:50%; transform: translate(-50%, -50%); }");
	}

	/**
	 * Opens the document and head, writes the translated page title and the style block, then
	 * closes the head; the caller opens the body afterwards.
	 */
	private void writeHeader() {
		writeDocType();
		openHtml();
		openHead();
		addLine("<title>" + BaseContainer.translate("Menu_Plans") + "</title>");
		writeStyleBlock();
		closeHead();

		addLine("");
	}

	/**
	 * Writes the strip of day boxes, each with id D-<day number> and classes for selected and
	 * completed state that the page script and the styles read.
	 */
	private void writeDaysScroller(Plan plan, int selectedDayNumber) {
		addLine(openDivWithId("plan-days-scroller", "scroller"));

		Date startDay = null;
		Calendar day = null;

		// A started plan with a start date labels its boxes with real dates counting from that
		// date. In HTML output, any other state counts from today. Otherwise the boxes show a
		// translated day label and the day number.
		if (plan.getState() == PlanState.STARTED) {
			startDay = plan.getStartDate();
			if (startDay != null) {
				day = Calendar.getInstance();
				day.setTime(startDay);
			}
		} else if (getFormat() == OutputFormat.HTML) {
			// use today in the HTML version
			day = Calendar.getInstance();
		}

		for (PlanDay d : (List<PlanDay>) plan.getDays()) {
			String boxType = "plan-day-box";
			if (d.getNumber() == selectedDayNumber) {
				boxType += " selected plan-day-box-selected";
			} else {
				boxType += " plan-day-box-unselected";
			}

			if (d.isComplete()) {
				boxType += " plan-day-box-completed";
			} else {
				boxType += " plan-day-box-uncompleted";
			}

			String dayName = "";
			String dayNumber = "";
			String monthName = "";

			if (day != null) {
				dayName = makeDiv("plan-day-box-weekday", formatWeekday(day));
				dayNumber = makeDiv("plan-day-box-number", Integer.toString(day.get(Calendar.DAY_OF_MONTH)));
				monthName = makeDiv("plan-day-box-month", formatMonthName(day).toUpperCase());
			} else {
				dayName = makeDiv("plan-day-box-weekday", BaseContainer.translate("Plans_Day"));
				dayNumber = makeDiv("plan-day-box-number", Integer.toString(d.getNumber()));
			}

			String dayData = "<div class=\"plan-day-box-content\">" + dayName + dayNumber + monthName + "</div>";
			String dayBox = "<div class=\"" + boxType + "\" id=\"D-" + d.getNumber() + "\">" + dayData + "</div>";
			getBuilder().append(dayBox);

			// The calendar advances once per listed day, so the dates run consecutively even when
			// day numbers have gaps.
			if (day != null) {
				day.add(Calendar.DAY_OF_MONTH, 1);
			}
		}

		// Pads the strip to at least eight boxes: a five-day plan gets three blank boxes, which
		// have no id and no state classes.
		if (plan.getDayCount() < 8) {
			for (int i = 0; i < 8 - plan.getDayCount(); i++) {
				getBuilder().append("<div class=\"plan-day-box blank\">");
				getBuilder().append("<div class=\"plan-day-box-content\">").append("&nbsp;").append("</div>");
				getBuilder().append("</div>");
			}
		}

		addLine(closeDiv());
	}

	/**
	 * Only full HTML output shows the plan image at full width; the app format writes nothing
	 * here.
	 */
	private void writeImage(Plan plan) {
		if (getFormat() == OutputFormat.HTML) {
			String image = resolveImagePath(plan.getImage());
			addLine(openDiv("plan-image"));
			addLine("<img width=\"100%\" src=\"" + image + "\"/>");
			addLine(closeDiv());
		}
	}

	private void writeStyleBlock() {
		addLine("<style type=\"text/css\">");
		writeStyles();
		addLine("</style>");
	}

	/**
	 * Lists the plans the host returns for visibles as links to P-<plan id>. Each link has an
	 * optional half-width image and, when the plan has a title, the title and a translated day
	 * count.
	 */
	public String renderChooser(EnumSet visibles) {
		reset();

		writeHeader();

		openBody("plan-chooser");

		addLine("<div id=\"plan-page\">");

		String backgroundColor = host.getSettings().getBackgroundColor();
		String clickColor = host.getSettings().getColorScheme().getColor("ContentsItemTouchColor", backgroundColor);
		// Inline handler that paints the tapped link in the configured touch colour before
		// navigation.
		String mouseOnClick = " onclick=\"javascript:this.style.background='" + clickColor + "';\"";

		for (Plan plan : (Iterable<Plan>) getHost().getPlans().getPlans(visibles)) {
			String planId = "P-" + plan.getId();
			addLine("<a href=\"" + planId + "\" class=\"plan-chooser-link\"" + mouseOnClick + ">");
			addLine(openDiv("plan-chooser-plan"));

			if (plan.hasImage()) {
				String image = resolveImagePath(plan.getImage());

				String style = "";
				String imageWidth = "50%";

				// imageWidth is fixed at 50%, so this style attribute is always added.
				if (TextUtils.isNotEmpty(imageWidth)) {
					style += " style=\"width:" + imageWidth + ";\"";
				}
				addLine("<div class=\"plan-image-block\"" + style + ">");
				addLine("<img class=\"plan-image\" src=\"" + image + "\"/>");
				addLine(closeDiv());
			}

			if (plan.hasTitle()) {
				addLine("<div class=\"plan-text-block\">");
				addLine("<div class=\"plan-chooser-title\">" + titleOf(plan) + "</div>");
				// The translated text is a format string that receives the day count: days.size()
				// once loaded, the declared count before.
				addLine("<div class=\"plan-chooser-days\">" + String.format(BaseContainer.translate("Plans_Number_Days"), plan.getDayCount()) + "</div>");
				addLine(closeDiv());
			}

			addLine(closeDiv());
			addLine("</a>");
		}

		addLine(closeDiv());

		closeBody();
		closeHtml();

		return getHtml();
	}

	/**
	 * Renders one day: the image, the day strip with dayNumber selected, then each item as a
	 * checkbox plus a reference or notes, and finally a script that wires clicks and scrolls the
	 * strip. Item click handlers are added only for a started plan; other states get the same
	 * markup without them.
	 */
	public String renderDay(Plan plan, int dayNumber) {
		PlanDay day = plan.getDay(dayNumber);
		boolean checkboxOnRight = isCheckboxOnRight();
		boolean progressTracking = (plan.getState() == PlanState.STARTED);

		reset();
		writeHeader();
		openBody("plan-day");
		addLine("<div id=\"plan-page\">");
		writeImage(plan);
		writeDaysScroller(plan, dayNumber);
		addLine(openDiv("plan-items"));

		int itemNumber = 0;
		for (PlanItem item : (List<PlanItem>) day.getItems()) {
			String itemClass = "plan-item";
			if (item.isCompleted()) {
				itemClass += " plan-item-completed";
			}
			// "R-<n>" uses the zero-based position within the day's items, so it follows getItems()
			// order. The checkbox has no id, so a tap on it reaches the item's.
			addLine(openDivWithId(itemClass, "R-" + itemNumber));

			boolean checked = item.isCompleted();
			String checkboxPosition = (checkboxOnRight ? "plan-checkbox-right" : "plan-checkbox-left");
			addLine(openDiv(checkboxPosition));
			String checkboxImage = "<img src=\"" + resolveImagePath(checkboxImage(checked)) + "\" />";
			addLine("<span>" + checkboxImage + "</span>");
			addLine(closeDiv());

			// Items with content render as a formatted reference. Items with text but no content
			// render it as notes. An item with neither shows only its checkbox.
			if (item.hasContent()) {
				// The host formats the reference against the first selected book.
				String reference = host.formatReference(getHost().getFirstSelectedBook(), item.getContent());
				String referenceClass = "plan-reference";
				addLine(makeTextBlock(referenceClass, reference));
			} else if (TextUtils.isNotEmpty(item.getText())) {
				String referenceClass = "plan-notes";
				String notesContent = item.getText();
				addLine(makeTextBlock(referenceClass, notesContent));
			}

			addLine(closeDiv());

			itemNumber++;
		}

		addLine(closeDiv());
		addLine(closeDiv());

		addLine("<script>");
		// onClickDay climbs from the clicked node to the nearest element with an id, the D-<n>
		// box. In the app it navigates to that id. In HTML it strips the two-character prefix and
		// loads plan-<plan id>-<n>.html, so D-4 of plan abc becomes plan-abc-4.html.
		addLine("function onClickDay(e) {");
		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		if (getFormat() == OutputFormat.APP) {
			addLine("    window.location.href = target.id;");
		} else {
			addLine("    var dayId = target.id.substring(2);");
			addLine("    window.location.href = \"plan-" + plan.getId() + "-\" + dayId + \".html\";");
		}
		addLine("}");
		addLine("");
		// onClickItem likewise finds the R-<n> item, tints it with the item touch colour and
		// navigates to its id.
		addLine("function onClickItem(e) {");
		String backgroundColor = getHost().getSettings().getBackgroundColor();
		String clickColor = getHost().getSettings().getColorScheme().getColor("PlanItemTouchColor", backgroundColor);
		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		addLine("    target.style.backgroundColor = '" + clickColor + "';");
		addLine("    window.location.href = target.id;");
		addLine("}");
		addLine("");
		// On load, when the selected box's right edge lies past the scroller's width, the strip
		// scrolls so that edge sits near the middle. Click handlers then go on every div whose
		// class contains plan-day-box.
		addLine("window.onload = function () {");
		addLine("    var el = document.getElementById(\"scroller\");");
		addLine("    var elRect = el.getBoundingClientRect();");
		addLine("    var elDay = document.getElementById(\"D-" + dayNumber + "\");");
		addLine("    var elDayRect = elDay.getBoundingClientRect();");
		addLine("    if (elDayRect.right > elRect.width) {");
		addLine("        el.scrollLeft = elDayRect.right - elRect.left - (elRect.width / 2);");
		addLine("    }");
		addLine("");
		addLine("    els = document.getElementsByTagName('div');");
		addLine("");
		addLine("    for (var i = 0; i < els.length; i++) {");
		addLine("        if (els[i].className.indexOf('plan-day-box') >= 0) {");
		addLine("            els[i].addEventListener('click', onClickDay, false);");
		addLine("        }");
		addLine("    }");
		addLine("");
		// Item handlers go on every div whose class contains plan-item, and are written only while
		// the plan is started.
		if (progressTracking) {
			addLine("    els = document.getElementsByTagName('div');");
			addLine("");
			addLine("    for (var i = 0; i < els.length; i++) {");
			addLine("        if (els[i].className.indexOf('plan-item') >= 0) {");
			addLine("            els[i].addEventListener('click', onClickItem, false);");
			addLine("        }");
			addLine("    }");
		}
		addLine("}");
		addLine("</script>");

		closeBody();
		closeHtml();

		return getHtml();
	}

	/**
	 * Renders the details page: image, title, day count, description, a state line with the start
	 * date for started or completed plans, and one action button.
	 */
	public String renderDetails(Plan plan) {
		reset();
		writeHeader();
		openBody("plan-details");
		addLine("<div id=\"plan-page\">");

		writeImage(plan);

		if (plan.hasTitle()) {
			addLine(makeDiv("plan-title", titleOf(plan)));
		}

		addLine(makeDiv("plan-days", String.format(BaseContainer.translate("Plans_Number_Days"), plan.getDayCount())));

		if (plan.hasDescription()) {
			String locale = host.getSettings().getLanguage().getId();
			addLine(makeDiv("plan-description", plan.getDescription().getText(locale)));
		}

		// Spaces become &nbsp; so the date stays on one line; a null start date gives empty text.
		String dateText = formatDate(plan.getStartDate()).replace(" ", "&nbsp;");

		switch (plan.getState()) {
		case STARTED:
			String dateStarted = String.format(BaseContainer.translate("Plans_Date_Started"), dateText);
			addLine(makeDiv("plan-state-and-date", dateStarted));
			break;

		case COMPLETED:
			String dateCompleted = String.format(BaseContainer.translate("Plans_Date_Completed"), dateText);
			addLine(makeDiv("plan-state-and-date", dateCompleted));
			break;

		default:
			break;
		}

		String buttonLabel = "";
		String buttonPage = "";

		// Any state other than started offers to start, labelled as starting again for a completed
		// plan, with page PLAN-start; a started plan offers PLAN-continue.
		if (plan.getState() != PlanState.STARTED) {
			addLine(openDiv("plan-button-block"));
			buttonLabel = BaseContainer.translate((plan.getState() == PlanState.COMPLETED ? "Plans_Button_Start_Again" : "Plans_Button_Start_Plan"));
			buttonPage = "PLAN-start";
		} else {
			addLine(openDiv("plan-button-block"));
			buttonLabel = BaseContainer.translate("Plans_Button_Continue_Reading");
			buttonPage = "PLAN-continue";
		}

		addLine(makeButton("plan-button", buttonPage, buttonLabel));
		addLine(closeDiv());

		addLine(closeDiv());

		addLine("<script>");
		// onClickButton climbs to the nearest element with an id and navigates to that id; the
		// handler is bound to each element of class plan-button.
		addLine("function onClickButton(e) {");
		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		addLine("    window.location.href = target.id;");
		addLine("}");
		addLine("");
		addLine("window.onload = function () {");
		addLine("    els = document.getElementsByClassName('plan-button');");
		addLine("");
		addLine("    for (var i = 0; i < els.length; i++) {");
		addLine("        els[i].addEventListener('click', onClickButton, false);");
		addLine("    }");
		addLine("");
		addLine("}");
		addLine("</script>");

		closeBody();
		closeHtml();

		return getHtml();
	}
}
