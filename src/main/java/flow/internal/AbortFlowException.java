package flow.internal;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.flow.FlowCollector;

/**
 * Token exception that is used to cancel the flow collection of one particular owner.
 */
public final class AbortFlowException extends CancellationException {
    /**
     * Identity of the collector whose collection this token aborts; AbortChecks compares it with
     * != and it is skipped during serialization.
     */
    public final transient FlowCollector owner;

    public AbortFlowException(FlowCollector owner) {
        super("Flow was aborted, no more elements needed");
        this.owner = owner;
    }

    // No stack trace is captured for this token exception
    @Override
    public Throwable fillInStackTrace() {
        // An empty trace avoids the cost of capturing frames, since this exception only signals
        // abort and is never reported.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
