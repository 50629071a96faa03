/*
 * Reads Mule's HTTP request context, request and response through named methods and fields by
 * reflection, so the code has no compile-time tie to the Mule classes. Each reader returns what
 * the call returns, cast to the expected type; a null, missing or failing call gives null, and the
 * status code gives 0.
 */
package com.ca.apm.agent.extension.mule4.mule;

import java.util.Collection;
import java.util.Map;

import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.getObjectFromField;
import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.invokeMethod;

/**
 * Reads Mule's HTTP request context, request and response by reflection; a null or unfitting object
 * gives null (0 for a status code).
 */
public final class MuleHttpOperationsDataFetcher {

    private MuleHttpOperationsDataFetcher() {
    }

    /**
     * Request context to request; the other request readers take this result.
     */
    public static Object getRequestFromRC(Object requestContext) {
        return invokeMethod(requestContext, "getRequest");
    }

    /** The Grizzly HttpRequestPacket behind a Mule request. */
    public static Object getHttpRequestPacket(Object request) {
        // Reads the requestPacket field, not a method.
        return getObjectFromField(request, "requestPacket");
    }

    public static String getPathFromRequest(Object request) {
        return (String) invokeMethod(request, "getPath");
    }

    /**
     * Turns the URI into its string form; a missing URI stays null rather than becoming "null".
     */
    public static String getRequestUrlFromRequest(Object request) {
        Object uri = invokeMethod(request, "getUri");
        return uri == null ? null : uri.toString();
    }

    @SuppressWarnings("unchecked")
    public static Collection<String> getHeaderNameFromRequest(Object request) {
        // Unchecked cast: the result is trusted to be a collection of header names.
        return (Collection<String>) invokeMethod(request, "getHeaderNames");
    }

    public static String getHeaderValueFromRequest(Object request, String headerName) {
        // The header name is passed as the only String argument of getHeaderValue.
        return (String) invokeMethod(request, "getHeaderValue", headerName);
    }

    public static int getStatusCodeFromResponse(Object response) {
        Object statusCode = invokeMethod(response, "getStatusCode");
        // Unboxes the returned Integer; a missing response or method gives 0.
        return statusCode == null ? 0 : (Integer) statusCode;
    }

    public static String getReasonPhraseFromResponse(Object response) {
        return (String) invokeMethod(response, "getReasonPhrase");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getHeadersFromResponse(Object response) {
        // Unchecked cast of whatever getHeaders returns to a map of strings.
        return (Map<String, String>) invokeMethod(response, "getHeaders");
    }
}
