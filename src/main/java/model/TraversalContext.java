package model;

/**
 * What a traversal hands to its visitor with each item.
 */
public interface TraversalContext {
}
