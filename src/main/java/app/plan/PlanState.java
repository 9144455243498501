/*
 * Lists the plan states, each with a lowercase label used to look the state up from text.
 */
package app.plan;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PlanState
{
  AVAILABLE("available"),
  STARTED("started"),
  COMPLETED("completed"),
  CANCELLED("cancelled");

  private static final Map LOOKUP = new HashMap();
  private final String label;

  static
  {
    for (PlanState state : EnumSet.allOf(PlanState.class)) {
      LOOKUP.put(state.getLabel(), state);
    }
  }

  private PlanState(String label)
  {
    this.label = label;
  }

  /**
   * Matches the label exactly and case-sensitively; null input or an unknown label gives null.
   */
  public static PlanState fromLabel(String label)
  {
    return label != null ? (PlanState)LOOKUP.get(label) : null;
  }

  public String getLabel()
  {
    return this.label;
  }
}
