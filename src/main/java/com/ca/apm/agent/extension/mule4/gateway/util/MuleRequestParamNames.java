package com.ca.apm.agent.extension.mule4.gateway.util;

/**
 * Keys of the request-parameter map the frontend start tracer builds, and the key that map is kept
 * under in the invocation data. CLIENT_ID and COR_ID are also the request headers they are read from.
 */
public enum MuleRequestParamNames {
    /**
     * REQUEST_PARAMETERS keys the map itself; the other values are keys inside that map.
     */
    REQUEST_PARAMETERS("mule.request.parameters"),
    REQUEST_PATH("path"),
    REQUEST_URL("url"),
    /**
     * Matches the "client_id" header the example's orders request sends.
     */
    CLIENT_ID("client_id"),
    COR_ID("x-correlation-id");

    private final String value;

    MuleRequestParamNames(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
