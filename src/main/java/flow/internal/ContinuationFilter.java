/*
 * Abstract contract: subclasses test a value and split it into continuations.
 */
package flow.internal;

import kotlin.coroutines.Continuation;

public abstract class ContinuationFilter {
    public abstract boolean accepts(Object value);

    public abstract Continuation[] split(Object value);
}
