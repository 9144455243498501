package app.plans;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import app.tools.GraphicsUtils;

import utils.TextUtils;

import app.LayoutIds;
import app.ViewIds;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import fragments.BaseListFragment;

import app.plan.Plan;
import app.plan.PlanFormatter;
import app.plan.PlanState;
import app.widgets.ReaderWebView;

import core.BaseContainer;

import model.PlanRegistry;

import views.LinkListener;

/// A fragment for managing Plans
public class PlanListFragment extends BaseListFragment {
	private View rootView;
	private ReaderWebView planView;
	/**
	 * Element i is the state filter for the tab at position i; tabs and filters are added in the
	 * same order.
	 */
	private List tabFilters;	//[EnumSet<PlanState>]
	private PlansFragment.OnPlanSelectedListener listener;
	private TabLayout tabLayout;
	private boolean suppressTabEvents = false;

	// ** Private Members

	private int getBackgroundColor() {
		return GraphicsUtils.parseColor(settings().getStyleValue("ui.background", "background-color"), Color.WHITE);
	}

	// Gets the plan view
	private ReaderWebView getPlanView() {
		return planView;
	}

	// Shows the plans in the given states
	private void loadPlanList(EnumSet<PlanState> states) {
		// Create a plan formatter
		PlanFormatter formatter = new PlanFormatter(getAppLibrary());
		// Read plans
		String text = formatter.renderChooser(states);
		// Display the text
		getPlanView().loadContent(text);
	}

	@Override
	protected LinearLayout getListContainer() {
		return rootView.findViewById(ViewIds.plan_list);
	}

	private void setupTabs() {
		// Adding the first tab auto-selects it and fires the listener while tabFilters is still
		// filling; the flag drops those events.
		suppressTabEvents = true;
		tabFilters = new ArrayList<EnumSet<PlanState>>();
		tabLayout = rootView.findViewById(ViewIds.plan_tabs);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override 
			public void onTabSelected(TabLayout.Tab tab) {
				filterByTab(tab.getPosition());
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {}
		});

		tabLayout.setSelectedTabIndicatorHeight(toPixels(4));
		PlanRegistry registry = getAppLibrary().getPlans();
		if (registry.hasPlans(PlanState.STARTED)) {
			TabLayout.Tab mine = tabLayout.newTab();
			mine.setText(BaseContainer.translate("Plans_Tab_My_Plans"));
			tabLayout.addTab(mine);
			tabFilters.add(EnumSet.of(PlanState.STARTED));
		}
		// COMPLETED plans appear both here and in the dedicated completed tab.
		if (registry.hasPlans(PlanState.AVAILABLE) || registry.hasPlans(PlanState.COMPLETED) || registry.hasPlans(PlanState.CANCELLED)) {
			TabLayout.Tab choose = tabLayout.newTab();
			choose.setText(BaseContainer.translate("Plans_Tab_Choose_Plan"));
			tabLayout.addTab(choose);
			tabFilters.add(EnumSet.of(PlanState.AVAILABLE, PlanState.COMPLETED, PlanState.CANCELLED));
		}
		if (registry.hasPlans(PlanState.COMPLETED)) {
			TabLayout.Tab completed = tabLayout.newTab();
			completed.setText(BaseContainer.translate("Plans_Tab_Completed_Plans"));
			tabLayout.addTab(completed);
			tabFilters.add(EnumSet.of(PlanState.COMPLETED));
		}
		styleTabs();
		// onCreateView loads the first tab's list itself, since selection events were suppressed.
		suppressTabEvents = false;
	}

	private void setupPlanView(LinearLayout container) {
		// Create the plan view
		planView = createWebView(getBackgroundColor());
		// Do not allow full screen viewing
		planView.setAllowFullScreen(false);
		planView.setup();
		// Align view in layout
		LinearLayout.LayoutParams layout;
		layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		planView.setLayoutParams(layout);
		// Add plan view
		container.addView(planView);
		// Add link handler
		planView.setLinkListener(new PlanLinkHandler());
	}

	// Creates the list of plans as a new fragment instance
	public static PlanListFragment newInstance() {
		return new PlanListFragment();
	}

	// User selects a tab, update the list
	private void filterByTab(int index) {
		if (!suppressTabEvents)
			loadPlanList((EnumSet<PlanState>) tabFilters.get(index));
	}

	// Apply to tab layout
	private void styleTabs() {
		// Set background color
		int bgColor = color("ui.plans.tabs", "background-color");
		tabLayout.setBackgroundColor(bgColor);

		// Set selected tab indicator color
		if (getAppLibrary().getSettings().getThemeName().equals("Dark")) {
			tabLayout.setSelectedTabIndicatorColor(Color.LTGRAY);
		} else {
			// Use the tab highlight
			int linkColor = color("ui.plans.tabs", "color");
			tabLayout.setSelectedTabIndicatorColor(linkColor);
		}

		// Set tab text color
		int[][] states = new int[][] {
			new int[] {-android.R.attr.state_checked},
			new int[] {android.R.attr.state_checked},
			new int[] {}
		};
		// All three entries share one color, so tab text does not change with selection; the empty
		// state set must be last because it matches any state.
		int linkColor = GraphicsUtils.parseColor(settings().getStyleValue("ui.plans.tabs.text", "color"), Color.BLACK);
		int[] colors = new int[] {
			linkColor,
			linkColor,
			linkColor
		};
		ColorStateList colorStates = new ColorStateList(states, colors);
		tabLayout.setTabTextColors(colorStates);
	}

	// ** Lifecycle Members

	// Attach the plan listener
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				this.listener = (PlansFragment.OnPlanSelectedListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity + " must implement OnPlanListener");
			}
		}
	}

	// Inflate the layout once the view is created
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Create the fragment view
		rootView = inflater.inflate(LayoutIds.fragment_plan_list, container, false);
		// Retrieve page container
		LinearLayout pageContainer = rootView.findViewById(ViewIds.page_container);
		// Restore plan states from the database
		PlanDatabase database = new PlanDatabase(this.getContext(), getAppLibrary());
		// Must run before setupTabs, because which tabs appear depends on the restored plan
		// states.
		database.restorePlans();

		// Setup plan view
		setupPlanView(pageContainer);
		// Setup tab layout and header
		setupTabs();
		// Set fragment title
		setSectionTitle(315);
		// Show the plans of the first tab
		loadPlanList((EnumSet<PlanState>) tabFilters.get(0));

		// Return the layout to the activity
		return rootView;
	}

	@Override
	public int getSectionId() {
		return 80;
	}
 
	// ** Event Listeners

	// Observes clicks on a link in the plan view
	protected class PlanLinkHandler extends LinkListener {
		// Raised when a link is clicked in the webpage
		@Override
		public void onLinkClicked(String link)
		{
			// Handle the plan link
			handleLink(link);
		}
	}

	// Handle plan links
	protected void handleLink(String link) {
		link = TextUtils.normalizeLink(link);
		// Links are prefix-coded; P- carries a plan id.
		if (link.startsWith("P-")) {
			// Take the plan id
			String planId = link.substring(2);
			// Read the plan
			Plan plan = getAppLibrary().getPlans().getPlan(planId);
			// Tell the listener to open the plan
			listener.onPlanSelected(plan.getId());
		}
	}
}
