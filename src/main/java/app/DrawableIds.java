package app;

import app.common.R;

/**
 * The ids of the plan screens' tab icons, as R gives them.
 */
public final class DrawableIds {
    /**
     * A renamed or removed drawable in R stops this compiling.
     */
    public static final int ic_plan_tab = R.drawable.ic_plan_tab;
    public static final int ic_day_tab = R.drawable.ic_day_tab;
}
