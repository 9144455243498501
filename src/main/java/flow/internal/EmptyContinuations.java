/*
 * Holds one shared zero-length Continuation array that can be reused without allocating.
 */
package flow.internal;

import kotlin.coroutines.Continuation;

public abstract class EmptyContinuations {
    public static final Continuation[] EMPTY = new Continuation[0];
}
