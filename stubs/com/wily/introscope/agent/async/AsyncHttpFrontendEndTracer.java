// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

/** Ends the current transaction when the HTTP response is ready. */
public class AsyncHttpFrontendEndTracer extends AsyncTracer {

    public AsyncHttpFrontendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int flags, InvocationData data) {
        if (isNullDataResolver()) {
            recordStatus(data, "Frontend component");
        }
    }

    /** Prints the frontend and ends the transaction. */
    public void ITracer_finishTrace(int flags, InvocationData data) {
        AsyncTransactionContext transaction = AsyncTransactionContext.current();
        if (transaction != null) {
            transaction.print("Frontend component", transaction.frontendInfo);
            AsyncTransactionContext.setCurrent(null);
        }
    }
}
