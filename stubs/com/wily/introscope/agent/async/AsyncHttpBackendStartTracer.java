// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

/** Opens the backend of the current transaction for an outgoing HTTP request. */
public class AsyncHttpBackendStartTracer extends AsyncTracer {

    public AsyncHttpBackendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    protected void insertHttpRequestHeader(InvocationData data, String headerName, String headerValue) {
    }

    protected String getHttpMethod(InvocationData data) {
        return null;
    }

    /** Names the backend after the HTTP method and hands the frontend transaction id on in a CorID header. */
    public void ITracer_startTrace(int flags, InvocationData data) {
        AsyncTransactionContext transaction = AsyncTransactionContext.current();
        if (transaction != null) {
            String transactionId = transaction.frontendInfo.transactionId;
            transaction.backendInfo = transaction.newComponent("Backends|HTTP|" + getHttpMethod(data), transactionId);
            insertHttpRequestHeader(data, "CorID", transactionId);
        }
    }
}
