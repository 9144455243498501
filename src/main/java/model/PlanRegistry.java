package model;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import app.plan.Plan;
import app.plan.PlanState;

/**
 * The container's reading plans, in the order the definition lists them. Their states and ticked
 * items are restored from the database once (needsRestore).
 */
public class PlanRegistry extends ArrayList {

  /**
   * Starts true: a new registry has not yet been restored.
   */
  private boolean needsRestore = true;

  public boolean needsRestore() {
    return this.needsRestore;
  }

  public void setNeedsRestore(boolean needsRestore) {
    this.needsRestore = needsRestore;
  }

  /**
   * Null when no plan has the id.
   */
  public Plan getPlan(String id) {
    Iterator i = this.iterator();
    while (i.hasNext()) {
      Plan plan = (Plan)i.next();
      // When ids repeat, the first plan in registry order wins.
      if (id.equals(plan.getId())) return plan;
    }
    return null;
  }

  public boolean hasPlans(PlanState state) {
    return !this.getPlans(EnumSet.of(state)).isEmpty();
  }

  /**
   * The plans in one of the states, in registry order.
   */
  public List getPlans(EnumSet states) {
    List result = new ArrayList();
    Iterator i = this.iterator();
    while (i.hasNext()) {
      Plan plan = (Plan)i.next();
      // An empty set of states gives an empty list.
      if (states.contains(plan.getState())) result.add(plan);
    }
    return result;
  }

}
