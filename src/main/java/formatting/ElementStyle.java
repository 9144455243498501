package formatting;

import java.util.AbstractCollection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The style of a USFM paragraph marker: the categories of block it makes.
 */
public class ElementStyle {

  // The paragraph, poetry and list markers of USFM, by category.
  private static final String[][] MARKERS = {
    {"PARAGRAPH", "p m pi pi1 pi2 pi3 mi nb pc pm pmo pmc pmr"},
    {"POETRY", "q q1 q2 q3 q4 qc qr qm qm1 qm2 qa"},
    {"LIST", "li li1 li2 li3 li4 lim"}
  };

  private final EnumSet categories;

  private ElementStyle(StyleCategory category) {
    this.categories = EnumSet.of(category);
  }

  /**
   * The categories of a style; none for a null style (a marker that is no block).
   */
  public static AbstractCollection getCategories(ElementStyle style) {
    // Returns the style's own set, not a copy, so changing it changes every marker sharing that
    // style.
    return style != null ? style.categories : EnumSet.noneOf(StyleCategory.class);
  }

  /**
   * The style of each paragraph, poetry and list marker, keyed by marker.
   */
  public static Map createDefinitions() {
    Map result = new HashMap();
    for (String[] row : MARKERS) {
      // The first column must be a StyleCategory name exactly; one instance serves the whole row.
      ElementStyle style = new ElementStyle(StyleCategory.valueOf(row[0]));
      // A marker listed twice keeps the later row's style.
      for (String marker : row[1].split(" ")) result.put(marker, style);
    }
    return result;
  }

}
