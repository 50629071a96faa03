/*
 * Fills in a metric-name template for a Mule HTTP request by replacing {flowName} with the flow
 * name and {URL} with the request path. Flow data comes from the invocation data map, or is
 * extracted from the invocation target when absent there. The path comes first from the Grizzly
 * request stored in the invocation data, normalized by the agent's URL grouping, and otherwise
 * from the request-parameters map; colons in it become underscores.
 */
package com.ca.apm.agent.extension.mule4.nameformatter;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleRequestParamNames;
import com.ca.apm.agent.extension.mule4.grizzlyhelper.GrizzlyServletHelper;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.hc2.UrlGroupingProvider;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.Collections;
import java.util.Map;

public class MuleHttpRequestNameFormatter implements INameFormatter {

    private static final String FLOW_NAME = "{flowName}";
    private static final String URL = "{URL}";
    private static final char COLON = ':';
    private static final char UNDER_SCORE = '_';
    /**
     * The channel, agent and character encoding are fetched once at construction; the encoding is
     * passed to URL normalization on every format call.
     */
    private final IModuleFeedbackChannel moduleFeedback;
    private final IAgent agent;
    private final String charEncoding;

    public MuleHttpRequestNameFormatter(IAgent agent) {
        this.agent = agent;
        this.charEncoding = agent.IAgent_getIndexedProperties().getProperty("introscope.agent.charEncoding");
        this.moduleFeedback = agent.IAgent_getModuleFeedback();
    }

    @Override
    public String INameFormatter_format(String name, InvocationData invocationData) {
        // A placeholder left unresolved stays in the returned name literally, e.g. "{flowName}"
        // remains when no app data or flow name is found.
        MuleAppData muleAppData = (MuleAppData) invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());
        if (muleAppData == null) {
            muleAppData = MuleExtractData.getMuleAppData(invocationData.getInvocationObject());
        }

        if (moduleFeedback.isTraceEnabled()) {
            moduleFeedback.trace(Mule4GatewayConstants.MODULE, "MuleHttpRequestNameFormatter - MuleAppData - " + muleAppData);
        }

        if (muleAppData != null && muleAppData.hasFlowName()) {
            name = StringUtils.replace(name, FLOW_NAME, muleAppData.getFlowName());
        }

        String requestPath = null;

        Object grizzlyHttpRequest = invocationData.get(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName());
        if (grizzlyHttpRequest != null) {
            // The helper wraps the raw Grizzly request so URL grouping can read it; only an empty
            // map is passed as the extra grouping input.
            GrizzlyServletHelper helper = new GrizzlyServletHelper();
            helper.setGrizzlyServletHelper(grizzlyHttpRequest);
            helper.setFeedback(moduleFeedback);
            Object httpRequest = MuleHttpOperationsDataFetcher.getHttpRequestPacket(grizzlyHttpRequest);
            requestPath = UrlGroupingProvider.getNormalizedURL(agent, Collections.emptyMap(), helper, httpRequest, invocationData, charEncoding);
        }

        Map<String, String> parameters = (Map<String, String>) invocationData.get(MuleRequestParamNames.REQUEST_PARAMETERS.getValue());

        // Used only when normalization yielded nothing, so a grouped URL wins over the raw path
        // parameter.
        if (isEmpty(requestPath) && parameters != null) {
            requestPath = parameters.get(MuleRequestParamNames.REQUEST_PATH.getValue());
        }

        if (!isEmpty(requestPath)) {
            // Example: template "Apps|{flowName}|{URL}" with flow "orders" and path
            // "/api:v1/items" gives "Apps|orders|/api_v1/items".
            requestPath = requestPath.replace(COLON, UNDER_SCORE);

            name = StringUtils.replace(name, URL, requestPath);
        }
        return name;
    }

    /**
     * True for null or zero-length strings; a string of only whitespace still counts as a path.
     */
    private boolean isEmpty(String value) {
        if (value == null || value.isEmpty())
            return true;
        return false;
    }
}
