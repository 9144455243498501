/*
 * Checks reading plans end to end: loading from the application's definition, the loader's tag
 * rules, browsing and running plans through the launcher, the database that keeps states, dates
 * and ticks, and the formatter's pages. start acts as a new program start: it closes the database,
 * reruns the application's onCreate to get a new container, and restores saved plan rows into it.
 * So each call gives a container that knows only what was saved. ticks lists every item's
 * completed flag day by day. The "john" plan has two items on day 1 and one on day 2, so it gives
 * three flags.
 */
package app.plans;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.ViewGroup;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.Launcher;
import app.ReaderApplication;
import app.ViewIds;
import app.plan.Plan;
import app.plan.PlanDay;
import app.plan.PlanFormatter;
import app.plan.PlanItem;
import app.plan.PlanLoader;
import app.plan.PlanState;
import app.reader.AppContainer;
import app.reader.ProgressScope;
import app.widgets.ReaderWebView;
import app.widgets.TopImageView;

@RunWith(RobolectricTestRunner.class)
public class PlansTest {

	/**
	 * The one application object serves every test, and its container is replaced on each start.
	 */
	ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
	ActivityController controller;

	// A start of the program: a new container from the app's definition, with its plans restored.
	AppContainer start() {
		// The database is closed before each new start. closeDatabase is also the @After step, so
		// each test ends with it closed.
		closeDatabase();
		app.onCreate();
		AppContainer c = app.getContainer();
		// Saved states, dates and ticks are applied onto the plans that the fresh container loaded
		// from the definition.
		new PlanDatabase(app, c).restorePlans();
		return c;
	}

	// The user's taps, as the launcher makes them.
	void tap(String... taps) throws Exception {
		// The activity is started on the first tap only, so the tests that never tap never start
		// one.
		if (controller == null) controller = Launcher.start();
		controller = Launcher.tap(controller, taps);
	}

	Activity activity() {
		return (Activity) controller.get();
	}

	String page() {
		return Launcher.html(Launcher.webViews(activity()).get(0));
	}

	TabLayout tabs() {
		return activity().findViewById(ViewIds.plan_tabs);
	}

	@After
	public void closeDatabase() {
		app.getDatabaseComponent().getDatabase().close();
	}

	static List ticks(Plan plan) {
		List result = new ArrayList();
		for (Object day : plan.getDays()) {
			// The plan's days and items are untyped lists, so each element is cast.
			for (Object item : ((PlanDay) day).getItems()) result.add(((PlanItem) item).isCompleted());
		}
		return result;
	}

	static PlanItem item(Plan plan, int day, int index) {
		// Days are numbered from 1 and items are indexed from 0, so item(plan, 1, 0) is the first
		// item of the first day.
		return (PlanItem) plan.getDay(day).getItems().get(index);
	}

	// Start a plan as its Start button does, and tick the first item as a tap on it does.
	Plan startAndTick(AppContainer c) {
		Plan plan = c.getPlans().getPlan("john");
		plan.setState(PlanState.STARTED);
		// The STARTED state is saved before the tick, so a later start sees a started plan with
		// ticks [true, false, false].
		new PlanDatabase(app, c).savePlanState(plan);
		c.getPlanProgress().completeItem(plan, plan.getDay(1), item(plan, 1, 0));
		return plan;
	}

	void addStateRow(String state) {
		// The row has a fixed timestamp, which a restore later reads back as the plan's start
		// date.
		app.getDatabaseComponent().getDatabase().execSQL("INSERT INTO plan_state (plan_id, state, date) VALUES (?, ?, ?)",
			new Object[] {"john", state, "2026-01-02 03:04:05"});
	}

	@Test
	public void loadsThePlansTheDefinitionLists() {
		Plan plan = start().getPlans().getPlan("john");
		// A plan with no saved row starts AVAILABLE.
		assertEquals(PlanState.AVAILABLE, plan.getState());
		assertEquals("Two days with John", plan.getTitle().getText("en"));
		assertEquals("Deux jours avec Jean", plan.getTitle().getText("fr"));
		assertTrue(plan.getDescription().getText("fr").startsWith("Lisez les deux"));
		assertEquals("plans/john.png", plan.getImage());
		assertEquals(2, plan.getDayCount());
		assertEquals("JHN|1", item(plan, 1, 0).getContent().getShareReference());
		assertEquals("JHN|2", item(plan, 1, 1).getContent().getShareReference());
		// Day 2 has a single notes item with text and no reading reference.
		assertFalse(item(plan, 2, 0).hasContent());
		assertEquals("Think about the sign at Cana: what did it show the disciples?", item(plan, 2, 0).getText());
	}

	@Test
	public void theLoaderNumbersADayWithoutANumberAfterTheLastAndGivesAReferenceTheTagLinesAfterIt() {
		Plan plan = new Plan();
		// The bare "\\day" comes after day 1, so it becomes day 2. The "\\title" after "\\ref"
		// belongs to that reference item, and "\\notes" starts a second item.
		new PlanLoader(start()).load(plan, Arrays.asList("\\title Plan", "\\day 1", "\\day", "\\ref JHN 1", "\\title Reading", "\\notes Think"));
		assertEquals(2, plan.getDay(2).getNumber());
		assertEquals("JHN|1", item(plan, 2, 0).getContent().getShareReference());
		assertTrue(item(plan, 2, 0).hasAttributes());
		// The title before any day is the plan's, read under "en".
		assertEquals("Plan", plan.getTitle().getText("en"));
		assertEquals("Think", item(plan, 2, 1).getText());
	}

	@Test
	public void browsesThePlansInTheTabsOfTheirStates() throws Exception {
		Plan done = new Plan();
		done.setId("done");
		done.setState(PlanState.COMPLETED);
		// The completed plan is added to the plans before the activity starts, so the tabs see it.
		app.getContainer().getPlans().add(done);
		tap("menu:Plans");
		assertEquals("Reading plans", activity().getTitle());
		assertEquals(2, tabs().getTabCount());
		assertEquals("Choose a plan", tabs().getTabAt(0).getText());
		assertTrue(page().contains("P-john") && page().contains("P-done"));
		tabs().getTabAt(1).select();
		assertEquals("Completed", tabs().getTabAt(1).getText());
		// The first tab lists both plans. The Completed tab lists only the completed one.
		assertTrue(!page().contains("P-john") && page().contains("P-done"));

		tap("link:P-john");
		assertTrue(page().contains(">Start the plan</button>"));
		// The reader's menu items leave the plans in place
		tap("link:PLAN-start", "menu:Plans", "menu:Larger text");
		// With a plan started, the first tab becomes "My plans" and lists only the started plan.
		// Larger text and the second Plans tap left the plan pages in place.
		assertEquals("My plans", tabs().getTabAt(0).getText());
		assertTrue(page().contains("P-john") && !page().contains("P-done"));
	}

	@Test
	public void startsAPlanAndTicksAndOpensItsItems() throws Exception {
		tap("menu:Plans", "link:P-john");
		// The tabs sit under the plan's image, above its page
		ViewGroup column = (ViewGroup) Launcher.webViews(activity()).get(0).getParent();
		// The web view's parent column holds the top image first and the tabs second.
		assertTrue(column.getChildAt(0) instanceof TopImageView && column.getChildAt(1) instanceof TabLayout);
		tap("link:PLAN-start");
		Plan plan = app.getContainer().getPlans().getPlan("john");
		assertEquals(PlanState.STARTED, plan.getState());
		assertTrue(page().contains("id=\"R-0\"") && page().contains(">John 1</p>"));

		// The wait lets the reader open John 1.
		tap("link:R-0", "wait:100");
		assertEquals("John 1", activity().getTitle());
		assertSame(item(plan, 1, 0), app.getContainer().getPlanProgress().getItem());
		// Opening the reference ticks its item and records it as the plan progress's current item.
		assertEquals(Arrays.asList(true, false, false), ticks(plan));

		// The plan opens at its day left to read; its notes item is ticked in place.
		tap("menu:Plans", "link:P-john", "link:R-1", "wait:100", "menu:Plans", "link:P-john", "link:R-0", "wait:100");
		assertTrue(Launcher.text(page()).endsWith("[ic_checkbox_24_black.png]\nThink about the sign at Cana: what did it show the disciples?"));
		tap("link:D-1");
		// D-1 goes back to day 1, whose last item, John 2, now shows its check.
		assertTrue(Launcher.text(page()).endsWith("[ic_checkbox_24_black.png]\nJohn 2"));
	}

	@Test
	public void keepsStatesDatesAndTicksAcrossARestart() {
		// The start date is formatted before the restart so it can be compared with the restored
		// date.
		String started = Plan.dateFormat().format(startAndTick(start()).getStartDate());

		AppContainer c = start();
		Plan plan = c.getPlans().getPlan("john");
		assertEquals(PlanState.STARTED, plan.getState());
		assertEquals(started, Plan.dateFormat().format(plan.getStartDate()));
		assertEquals(Arrays.asList(true, false, false), ticks(plan));

		// A cancelled plan loses its ticks: started again, it starts with none.
		PlanDatabase database = new PlanDatabase(app, c);
		// The old container's plan object is changed and saved, and each start() then reads the
		// saved rows into a new container.
		plan.setState(PlanState.CANCELLED);
		database.savePlanState(plan);
		assertEquals(PlanState.CANCELLED, start().getPlans().getPlan("john").getState());
		plan.setState(PlanState.STARTED);
		database.savePlanState(plan);
		// After a cancel, starting the plan again brings back none of the earlier ticks.
		assertEquals(Arrays.asList(false, false, false), ticks(start().getPlans().getPlan("john")));
	}

	@Test
	public void theLastItemCompletesThePlan() {
		AppContainer c = start();
		Plan plan = startAndTick(c);
		c.getPlanProgress().completeItem(plan, plan.getDay(1), item(plan, 1, 1));
		// Day 2's item is still open, so the plan stays STARTED.
		assertEquals(PlanState.STARTED, plan.getState());
		c.getPlanProgress().completeItem(plan, plan.getDay(2), item(plan, 2, 0));
		assertEquals(PlanState.COMPLETED, plan.getState());

		plan = start().getPlans().getPlan("john");
		assertEquals(PlanState.COMPLETED, plan.getState());
		// A completed plan is restored as COMPLETED with every tick off, since ticks come back
		// only for started plans.
		assertEquals(Arrays.asList(false, false, false), ticks(plan));
	}

	@Test
	public void restoreSkipsUnknownStatesAndTicksOnlyStartedPlans() {
		startAndTick(start());
		// "paused" is not a known state, so its row is skipped and the STARTED row with its tick
		// still holds.
		addStateRow("paused");
		Plan plan = start().getPlans().getPlan("john");
		assertEquals(PlanState.STARTED, plan.getState());
		assertEquals(Arrays.asList(true, false, false), ticks(plan));

		// The last known row wins, and its ticks stay off once the plan is no longer started.
		addStateRow("cancelled");
		plan = start().getPlans().getPlan("john");
		assertEquals(PlanState.CANCELLED, plan.getState());
		// The cancelled row's timestamp becomes the plan's start date.
		assertEquals("2026-01-02 03:04:05", Plan.dateFormat().format(plan.getStartDate()));
		assertEquals(Arrays.asList(false, false, false), ticks(plan));
	}

	@Test
	public void formatterWritesTheChooserDayAndDetailsPages() {
		AppContainer c = start();
		ProgressScope collection = c.getFirstSelectedBook();
		// John is loaded so that the day pages can name the readings, e.g. "John 2".
		app.getContentManager().loadBook(collection, collection.getChapter("JHN"));
		Plan plan = c.getPlans().getPlan("john");
		PlanFormatter formatter = new PlanFormatter(c);

		// The chooser lists only the plans whose state is in the given set.
		assertTrue(formatter.renderChooser(EnumSet.of(PlanState.AVAILABLE, PlanState.COMPLETED)).contains("<a href=\"P-john\""));
		assertFalse(formatter.renderChooser(EnumSet.of(PlanState.STARTED)).contains("P-john"));
		assertTrue(formatter.renderDetails(plan).contains("id=\"PLAN-start\">Start the plan</button>"));

		// The state is changed in memory only; nothing here saves it.
		plan.setState(PlanState.STARTED);
		assertTrue(formatter.renderDetails(plan).contains("id=\"PLAN-continue\">Continue reading</button>"));
		String day = formatter.renderDay(plan, 2);
		// A day page links every day of the plan, D-1 and D-2.
		assertTrue(day.contains("id=\"D-1\"") && day.contains("id=\"D-2\""));
		assertTrue(formatter.renderDay(plan, 1).contains(">John 2</p>"));
		// The notes item shows its text, and its checkbox leaves a tap to the item's R- link.
		assertTrue(day.contains("id=\"R-0\"") && day.contains(">Think about the sign at Cana"));
		// The notes item's checkbox image carries no id of its own.
		assertFalse(day.contains("<img id="));
	}
}
