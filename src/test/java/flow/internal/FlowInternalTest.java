/*
 * Tests for two flow helpers. The first checks that an abort exception is let pass only for the
 * collector that owns it and is rethrown unchanged for any other, with no stack trace recorded.
 * The second checks that a context carrying an exception passes lookups, removal and folding on to
 * its wrapped context, and that adding to it gives back a plain context without the exception.
 */
package flow.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.flow.FlowCollector;
import org.junit.Test;

public class FlowInternalTest {
    @Test
    public void abortPassesItsOwnerAndIsRethrownForAnother() {
        FlowCollector owner = (value, continuation) -> null;
        FlowCollector other = (value, continuation) -> null;
        AbortFlowException abort = new AbortFlowException(owner);
        // The owner matches, so this call returns normally.
        AbortChecks.ensureOwner(abort, owner);
        try {
            AbortChecks.ensureOwner(abort, other);
            fail("an abort for another collector must propagate");
        } catch (AbortFlowException e) {
            assertSame(abort, e);
        }
        // No stack frames are filled in for the abort.
        assertEquals(0, abort.getStackTrace().length);
    }

    @Test
    public void exceptionContextDelegatesAndPlusDropsTheException() {
        CoroutineName name = new CoroutineName("reader");
        ExceptionContext context = new ExceptionContext(new IllegalStateException("boom"), name);
        assertSame(name, context.get(CoroutineName.Key));
        // Removing its only element leaves the empty context.
        assertSame(EmptyCoroutineContext.INSTANCE, context.minusKey(CoroutineName.Key));
        assertEquals("start+reader", context.fold("start", (acc, element) -> acc + "+" + ((CoroutineName) element).getName()));
        CoroutineContext sum = context.plus(EmptyCoroutineContext.INSTANCE);
        // Adding the empty context gives back just the wrapped name, not an exception-carrying
        // context.
        assertSame(name, sum);
        assertFalse(sum instanceof ExceptionContext);
        assertNull(context.get(kotlinx.coroutines.Job.Key));
    }
}
