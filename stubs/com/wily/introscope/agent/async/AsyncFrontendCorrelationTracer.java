// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

import java.util.concurrent.atomic.AtomicReference;

/** Hands the current transaction to the object in parameter 1, to be picked up on another thread. */
public class AsyncFrontendCorrelationTracer extends AsyncTracer {

    public AsyncFrontendCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int flags, InvocationData data) {
        AtomicReference<AsyncTransactionContext> reference = txnContext(data.getInvocationParameterAsObject(1));
        if (reference != null) {
            reference.set(AsyncTransactionContext.current());
        }
    }
}
