// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.UrlGroupingProvider;
import com.wily.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.wily.util.properties.AttributeListing;

import java.util.Collections;

/** Begins a transaction on this thread for an incoming HTTP request. */
public class AsyncHttpFrontendStartTracer extends AsyncTracer {
    protected final AsyncVirtualStack asyncStack;

    public AsyncHttpFrontendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        this.asyncStack = AsyncVirtualStack.getInstance(agent);
    }

    protected IHttpRequestHelper getHttpRequestHelper(InvocationData data) {
        return null;
    }

    protected Object getHttpRequestObject(InvocationData data) {
        return null;
    }

    protected String getApplicationName(InvocationData data) {
        return null;
    }

    /** Names the frontend after the application and the request URL; a CorID header becomes TxnTraceId. */
    public void ITracer_startTrace(int flags, InvocationData data) {
        IHttpRequestHelper helper = getHttpRequestHelper(data);
        Object request = getHttpRequestObject(data);
        String url = UrlGroupingProvider.getNormalizedURL(agent, Collections.emptyMap(), helper, request, data, null);
        AsyncTransactionContext transaction =
                AsyncTransactionContext.begin("Frontends|Apps|" + getApplicationName(data) + "|URLs|" + url);
        String callerTransactionId = helper.getHeader(request, "CorID");
        if (callerTransactionId != null) {
            transaction.crossProcessValues.put("TxnTraceId", callerTransactionId);
        }
    }
}
