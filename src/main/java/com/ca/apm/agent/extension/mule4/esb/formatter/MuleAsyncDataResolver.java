package com.ca.apm.agent.extension.mule4.esb.formatter;

import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;

import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.invokeMethod;

/**
 * HTTP data of Mule's outgoing requests: the status of the Mule response, or the method of the
 * request, in parameter 0. The agent is not needed and may be null.
 */
public final class MuleAsyncDataResolver implements HttpDataResolver {

    /**
     * Holds no state, so one instance serves every thread.
     */
    private static final MuleAsyncDataResolver INSTANCE = new MuleAsyncDataResolver();

    private MuleAsyncDataResolver() {
    }

    public static MuleAsyncDataResolver getInstance() {
        return INSTANCE;
    }

    @Override
    public int getHttpStatusCode(IAgent agent, InvocationData data) {
        // Gives 0 when parameter 0 has no getStatusCode, e.g. when it is a request.
        return MuleHttpOperationsDataFetcher.getStatusCodeFromResponse(data.getInvocationParameterAsObject(0));
    }

    @Override
    public String getHttpStatusMessage(IAgent agent, InvocationData data) {
        return MuleHttpOperationsDataFetcher.getReasonPhraseFromResponse(data.getInvocationParameterAsObject(0));
    }

    @Override
    public String getHttpMethod(IAgent agent, InvocationData data) {
        // Gives null when parameter 0 has no public getMethod(), e.g. when it is a response.
        return (String) invokeMethod(data.getInvocationParameterAsObject(0), "getMethod");
    }
}
