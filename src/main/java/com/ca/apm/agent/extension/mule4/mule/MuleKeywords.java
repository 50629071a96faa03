package com.ca.apm.agent.extension.mule4.mule;

/**
 * Keys under which the tracers keep Mule data in the invocation data, and the prefix of the
 * transaction trace attributes.
 */
public enum MuleKeywords {
    MULE_FLOW_APP_DATA("mule.flow.app.data"),
    GRIZZLY_HTTP_REQUEST("mule.grizzly.http.request"),
    /**
     * A prefix, not a whole key: the attribute name is appended, e.g. "TTPlugin.globalAttribute."
     * + name.
     */
    ATTR_KEY_PREFIX("TTPlugin.globalAttribute.");

    private final String name;

    MuleKeywords(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
