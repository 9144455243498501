package app;

import app.common.R;

/**
 * The ids of the plan screens' layouts, as R gives them.
 */
public final class LayoutIds {
    /**
     * A renamed or removed layout in R stops this compiling.
     */
    public static final int fragment_plan_list = R.layout.fragment_plan_list;
}
