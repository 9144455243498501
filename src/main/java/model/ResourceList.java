package model;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The resources of the app or of a book.
 */
public class ResourceList extends ArrayList {

  /**
   * Null when no resource has the path.
   */
  public Resource findResource(String path) {
    Iterator i = this.iterator();
    while (i.hasNext()) {
      Resource resource = (Resource)i.next();
      // Exact, case-sensitive path match; the first resource with the path wins.
      if (resource.getPath().equals(path)) return resource;
    }
    return null;
  }

}
