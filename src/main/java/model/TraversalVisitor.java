package model;

import java.io.IOException;

/**
 * Visits the resources of the container and of its books.
 */
public interface TraversalVisitor {

  TraversalResult visit(Object item, TraversalContext context);

  /**
   * Like visit, its answer decides whether the traversal goes on.
   */
  TraversalResult visitFailed(Object item, TraversalContext context, IOException e);

}
