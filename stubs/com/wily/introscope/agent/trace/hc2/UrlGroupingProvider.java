// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.servlet.IHttpRequestHelper;

import java.util.Map;

public final class UrlGroupingProvider {
    private UrlGroupingProvider() {
    }

    /** The request's URI; no URL groups are configured here. */
    public static String getNormalizedURL(IAgent agent, Map urlGroups, IHttpRequestHelper helper, Object request,
                                          InvocationData data, String charEncoding) {
        return helper.getRequestURI(request);
    }
}
