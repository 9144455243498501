package flow.internal;

import kotlinx.coroutines.flow.FlowCollector;

public abstract class AbortChecks {
    // Rethrows the exception unless it was raised for the given owner
    public static final void ensureOwner(AbortFlowException exception, FlowCollector owner) {
        // Identity comparison: an abort raised for another collector must keep propagating to that
        // collector.
        if (exception.owner != owner) {
            throw exception;
        }
    }
}
