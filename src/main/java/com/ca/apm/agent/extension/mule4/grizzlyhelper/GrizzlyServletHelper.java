package com.ca.apm.agent.extension.mule4.grizzlyhelper;

import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.wily.introscope.agent.trace.servlet.IServletRequestHelper;
import com.wily.util.feedback.IModuleFeedbackChannel;

import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.invokeMethod;

/**
 * Lets the agent read a Grizzly HttpRequestPacket as it reads a servlet request. The packet is the
 * one handed to each call, or, when none is, the one behind the Mule request this helper was set with.
 */
public class GrizzlyServletHelper implements IServletRequestHelper {

    /**
     * Null until setGrizzlyServletHelper is called; until then, calls made with a null request
     * give null.
     */
    private Object muleRequest;
    private IModuleFeedbackChannel moduleFeedback;

    public void setGrizzlyServletHelper(Object muleRequest) {
        this.muleRequest = muleRequest;
    }

    @Override
    public void setFeedback(IModuleFeedbackChannel moduleFeedback) {
        this.moduleFeedback = moduleFeedback;
    }

    @Override
    public String getRequestURI(Object request) {
        return (String) invokeMethod(requestPacket(request), "getRequestURI");
    }

    @Override
    public String getHeader(Object request, String name) {
        return (String) invokeMethod(requestPacket(request), "getHeader", name);
    }

    private Object requestPacket(Object request) {
        // A request passed in takes precedence over the stored Mule request.
        return request != null ? request : MuleHttpOperationsDataFetcher.getHttpRequestPacket(muleRequest);
    }
}
