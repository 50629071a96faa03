// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

import java.util.concurrent.atomic.AtomicReference;

/** Makes the transaction handed on in the invocation object the current one on this thread. */
public class AsyncThreadFragmentCorrelationTracer extends AsyncTracer {

    public AsyncThreadFragmentCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int flags, InvocationData data) {
        AtomicReference<AsyncTransactionContext> reference = txnContext(data.getInvocationObject());
        if (reference != null && reference.get() != null) {
            AsyncTransactionContext.setCurrent(reference.get());
        }
    }
}
