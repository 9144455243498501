/*
 * Three named Symbol constants, each a distinct object, for use as sentinel values.
 */
package flow.internal;

import kotlinx.coroutines.internal.Symbol;

// Placeholder symbols used as markers
public abstract class Markers {
    public static final Symbol NULL_MARKER = new Symbol("NULL");

    public static final Symbol UNINITIALIZED_MARKER = new Symbol("UNINITIALIZED");

    public static final Symbol DONE_MARKER = new Symbol("DONE");
}
