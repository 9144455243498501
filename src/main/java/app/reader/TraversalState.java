package app.reader;

import model.TraversalContext;

/**
 * The context of a traversal of the collections. The visitors of this app keep what they find in
 * the visitor itself, so it carries nothing.
 */
public class TraversalState implements TraversalContext {
}
