package app.plans;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import app.tools.GraphicsUtils;

import utils.TextUtils;

import app.DrawableIds;

import java.io.IOException;

import fragments.BaseFragment;
import fragments.PopupLinkContract;

import app.reader.ProgressScope;
import app.reader.ProgressToken;

import data.ImageLoader;

import app.plan.Plan;
import app.plan.PlanDay;
import app.plan.PlanFormatter;
import app.plan.PlanItem;
import app.plan.PlanState;

import app.widgets.TopImageView;

public class PlansFragment extends BaseFragment {
	// Index of the selected tab
	private int selectedTab = 0;
	/**
	 * One-based day number; onCreate replaces values below 1.
	 */
	private int day = 1;
	// The plan being presented
	private Plan plan;
	private TabLayout tabLayout;
	// Listener for popup links
	private PopupLinkContract.OnPopupLinkListener listener = null;

	// ** Event Handlers

	private final Handler handler = new Handler(Looper.getMainLooper());

	// Add the content and tab layout placeholders accordingly
	private void createTabs() {
		// Create the tabs
		TabLayout tabLayout = new TabLayout(this.getActivity());
		ViewGroup container = getContainer();
		// Add tab layout after image
		container.addView(tabLayout, 1);
		// Position 1 places the tabs after the header image, which loadHeaderImage adds at
		// position 0.
		tabLayout.setSelectedTabIndicatorHeight(toPixels(4));
		tabLayout.setVisibility(View.VISIBLE);

		// Save for later
		this.tabLayout = tabLayout;
		// Determine tab content color
		int activeColor = GraphicsUtils.parseColor(settings().getStyleValue("ui.plans.tabs.text", "color"), Color.DKGRAY);

		// Add tabs
		TabLayout.Tab contentTab = tabLayout.newTab();
		// Tab 0 shows the plan overview and tab 1 the selected day; showPlanContent relies on this
		// order.
		contentTab.setIcon(GraphicsUtils.tintedDrawable(this.getActivity(), DrawableIds.ic_plan_tab, activeColor));
		tabLayout.addTab(contentTab);

		TabLayout.Tab dayTab = tabLayout.newTab();
		dayTab.setIcon(GraphicsUtils.tintedDrawable(this.getActivity(), DrawableIds.ic_day_tab, activeColor));
		tabLayout.addTab(dayTab);

		// Select appropriate tab
		selectedTab = (plan.getState() == PlanState.STARTED) ? 1 : 0;
		// Selected before the listener is attached, so this initial choice does not render
		// content; createContent renders it afterwards.
		tabLayout.selectTab(tabLayout.getTabAt(selectedTab));

		// Add tab event listener
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// React to tab
				setSelectedTab(tab.getPosition());
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {}
		});

		// Apply styles to tabs
		styleTabs();
	}

	// ** Create Layout

	// Loads the header image at the top
	private void loadHeaderImage() {
		// Skip image if we don't have one
		if (!plan.hasImage()) return;
		// Retrieve the image represented by the source
		String imageName = plan.getImage();
		// An IOException or OutOfMemoryError is logged and the page is shown without a header
		// image.
		Drawable drawable;
		try {
			drawable = getImageLoader().loadDrawable(imageName);
			// Skip image load failed
			if (drawable == null) return;
			// Load image in view
			TopImageView imageView = createImageView(drawable);
			// Add to view
			ViewGroup container = getContainer();
			container.addView(imageView, 0);
		} catch (IOException ex) {
			Log.e("Plans", "Failed to load image: " + ex.getMessage());
		} catch (OutOfMemoryError memError) {
			Log.e("Plans", "Out of memory error loading image '" + imageName + "'");
		}
	}

	// Creates and loads the image view from the drawable
	private TopImageView createImageView(Drawable drawable) {
		TopImageView view = new TopImageView(getActivity(), null);
		layoutImage(view, drawable);
		view.setAdjustViewBounds(true);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setImageDrawable(drawable);
		view.requestLayout();

		return view;
	}

	// Load plan content into the view
	private void showPlanContent() {
		// Ensure that plan is fully loaded
		if (!plan.isLoaded())
			getDatabaseComponent().loadPlan(plan);
		
		// Create the plan content
		PlanFormatter formatter = new PlanFormatter(getAppLibrary());
		// Cleared before loading so the previous tab's HTML does not remain.
		getPageView().clear();
		String contentHtml;
		if (selectedTab == 0)
			contentHtml = formatter.renderDetails(plan);
		else 
			contentHtml = formatter.renderDay(plan, day);
		getPageView().loadContent(contentHtml);
	}

	/**
	 * Example: screen 1080x1920 at 40% gives maxHeight 768; a 1000x800 image has ratio 0.8, so
	 * 1080*0.8=864 exceeds 768 and bounds become 960x768. A smaller image yields MATCH_PARENT by
	 * WRAP_CONTENT.
	 */
	private Rect computeImageBounds(Drawable drawable) {
		// Compute reasonable width and height of image
		
		// Use the full width of the screen
		int contentWidth = viewWidth();
		// Read the percentage of the screen height the header image may take
		int headerPercent = getImagePercent();
		// Compute the maximum height of the image
		int maxHeight = (int) (((double) viewHeight() * headerPercent) / 100);
		
		// Compute image aspect ratio
		double aspectRatio = (double) drawable.getIntrinsicHeight()  / (double) drawable.getIntrinsicWidth();
		
		// Determine image dimensions
		int newWidth;
		int newHeight;
		// The image should not be bigger than the max allowed space, otherwise scale it down to fit
		if ((int) ((double) contentWidth * aspectRatio) > maxHeight) {
			newHeight = maxHeight;
			newWidth = (int) ((double) newHeight / aspectRatio);
		} else {
			// Fill the width and let the height follow
			newWidth = LinearLayout.LayoutParams.MATCH_PARENT;
			newHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
		}
		
		// With the sentinel branch, width() and height() return MATCH_PARENT and WRAP_CONTENT
		// again, because the rect starts at 0.
		return new Rect(0, 0, newWidth, newHeight);
	}
	
	// The percent of the screen, the heading image should use
	private int getImagePercent() {
		// Use 40% of the screen
		return 40;
	}

	// Activate the item at the given index
	private void activateItem(int index) {
		// Read the current day
		PlanDay day = plan.getDay(this.day);
		// Read plan item by index
		PlanItem item = (PlanItem) day.getItems().get(index);
		// The item is marked complete before opening, so progress is stored even if opening does
		// nothing.
		if (item != null) {
			// Save the completion state
			getAppLibrary().getPlanProgress().completeItem(plan, day, item);
			// Check if the plan item can be opened
			if (item.hasContent()) {
				// Retrieve the item's reference
				ProgressToken token = item.getContent();
				ProgressScope scope = getAppLibrary().getFirstSelectedBook();
				// resetPlanNavigation runs before the listener is told, with the scope read before
				// navigation starts.
				getAppLibrary().resetPlanNavigation();
				listener.onPopupLink(scope, token, 2);
			} else {
				// Open the item directly
				item.open();
				// The day shows the item ticked
				showPlanContent();
			}
		}
	}
 
	// ** Public Members

	// Creates a set of plan sources as a new fragment instance
	public static PlansFragment newInstance(String planId, int day) {
		// Create instance
		PlansFragment fragment = new PlansFragment();
		// Create a bundle with the plan arguments
		Bundle args = new Bundle();
		// Store the plan id
		args.putString("plan-id", planId);
		// Store the current plan day
		args.putInt("plan-day", day);
		// Set arguments
		fragment.setArguments(args);
		// Return new instance
		return fragment;
	}

	// ** Private Members

	// User selects a tab
	private void setSelectedTab(int index) {
		// Switch content
		selectedTab = index;
		
		// Display plan content
		showPlanContent();
	}

	// Sizes the image view and centers it horizontally
	private void layoutImage(ImageView view, Drawable drawable) {
		// Compute image size
		Rect bounds = computeImageBounds(drawable);
		// Layout image
		LinearLayout.LayoutParams layout;
		// Width and height may be the negative layout sentinels set by computeImageBounds.
		layout = new LinearLayout.LayoutParams(bounds.width(), bounds.height());
		// Compute left and right margins
		int leftRightMargin = (bounds.width() == LinearLayout.LayoutParams.MATCH_PARENT) ? 4 : (viewWidth() - bounds.width()) / 2;
		// Set margins
		layout.setMargins(leftRightMargin, toPixels(4), leftRightMargin, 8);
		// Apply layout
		view.setLayoutParams(layout);
	}

	@Override
	public int getSectionId() {
		return 81;
	}

	protected ImageLoader getImageLoader() {
		return getImageLoaderSource().getLoader();
	}

	@Override
	protected void createContent() {
		// Load header image
		loadHeaderImage();
		// Create the tabs
		createTabs();
		// The page view's setup must precede showPlanContent, which clears and loads it.
		getPageView().setup();
		// Create plan content
		showPlanContent();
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

	// Attach the popup link listener
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				// A host activity that lacks the interface fails here at attach time, not later
				// when a link is clicked.
				this.listener = (PopupLinkContract.OnPopupLinkListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity + " must implement OnPopupLinkListener");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read arguments
		Bundle args = getArguments();
		// Bundle.getInt returns 0 when the day is absent, which sends it through the fallback
		// below.
		if (args != null) {
			// Retrieve plan id
			String planId = args.getString("plan-id");
			// Store the plan
			plan = getAppLibrary().getPlans().getPlan(planId);
			// Store the initial plan day
			day = args.getInt("plan-day");
		}
		// Ensure we have a valid plan in the day
		if (day < 1) {
			// Use the current plan day
			PlanDay currentDay = plan.findFirstIncompleteDay();
			// If we have a current day
			if (currentDay != null) {
				// Read the day number
				day = currentDay.getNumber();
			} else {
				// Use the first day
				day = 1;
			}
		}
	}

	@Override
	protected Rect getPadding() {
		return new Rect(0, 0, 0, 0);
	}

	@Override
	protected void onPlanSelected(String planLabel)
	{
		// Labels are prefix-coded: D- day number, R- item index, or the PLAN-start and
		// PLAN-continue commands.
		planLabel = TextUtils.normalizeLink(planLabel);
		
		// Check if we are selecting a day
		if (planLabel.startsWith("D-")) {
			// Update the selected day
			day = Math.min(Integer.parseInt(planLabel.substring(2)), plan.getDayCount());
			// Show plan contents
			showPlanContent();
		} 
		// Check if we are toggling an item
		else if (planLabel.startsWith("R-")) {
			// Take the plan item index
			final int index = Integer.parseInt(planLabel.substring(2));
			// Activate the item at index
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Runs 100 ms later on the main looper, after the current link event
					// completes.
					activateItem(index);
				}
			}, 100);
		} 
		// Check if we start an new plan
		else if (planLabel.equals("PLAN-start")) {
			// Mark plan as started
			plan.setState(PlanState.STARTED);
			// Reset the plan
			plan.resetProgress();
			// Save the plan state
			PlanDatabase database = new PlanDatabase(this.getContext(), getAppLibrary());
			database.savePlanState(plan);
			// Select first day
			day = 1;
			// Show the day tab
			tabLayout.selectTab(tabLayout.getTabAt(1));
		}
		// Check if we continue an existing plan
		else if (planLabel.equals("PLAN-continue")) {
			// Read current day
			PlanDay currentDay = plan.findFirstIncompleteDay();
			// If we have a current day
			if (currentDay != null) {
				// Read the day number
				day = currentDay.getNumber();
			}
			// Show the day tab
			tabLayout.selectTab(tabLayout.getTabAt(1));
		}
	}

	// The fragment selected listener signature
	// The fragment calling activity should implement this interface
	public interface OnPlanSelectedListener {
		void onPlanSelected(String planLabel);
	}	
}
