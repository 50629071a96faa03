// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

/** Closes the backend of the current transaction when the HTTP response comes back. */
public class AsyncHttpBackendEndTracer extends AsyncTracer {

    public AsyncHttpBackendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_finishTrace(int flags, InvocationData data) {
        AsyncTransactionContext transaction = AsyncTransactionContext.current();
        if (transaction != null && transaction.backendInfo != null) {
            if (!isNullDataResolver()) {
                recordStatus(data, "Backend component");
            }
            transaction.print("Backend component", transaction.backendInfo);
        }
    }
}
