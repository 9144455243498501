package app;

import app.common.R;

/**
 * The ids of the views in the plan screens' layouts, as R gives them.
 */
public final class ViewIds {
    /**
     * These values are assigned when the app is built; never store the numbers themselves.
     */
    public static final int plan_list = R.id.plan_list;
    public static final int plan_tabs = R.id.plan_tabs;
    public static final int page_container = R.id.page_container;
}
