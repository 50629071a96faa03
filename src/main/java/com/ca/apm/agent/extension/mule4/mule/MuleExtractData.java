package com.ca.apm.agent.extension.mule4.mule;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;

import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.getObjectFromField;
import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.invokeMethod;

/**
 * Finds the flow or policy, and the plugin, of a Mule component from its ComponentLocation.
 */
public final class MuleExtractData {

    private static final String HTTP_POLICY_NAMESPACE = "http-policy";

    private MuleExtractData() {
    }

    /**
     * The location is the component's own, or, for the HTTP listener's request handler, that of the
     * source callback it captured. Null when neither is found.
     */
    public static MuleAppData getMuleAppData(Object component) {
        Object location = invokeMethod(component, "getLocation");
        if (location == null) {
            // The listener's request handler keeps in field val$sourceCallback the
            // DefaultSourceCallback it was made with, whose getSourceLocation gives the location.
            location = invokeMethod(getObjectFromField(component, "val$sourceCallback"), "getSourceLocation");
        }
        if (location == null) {
            return null;
        }
        // Each step gives null when its method is absent, so pluginName and rootContainerName may
        // be null.
        Object identifier = invokeMethod(invokeMethod(location, "getComponentIdentifier"), "getIdentifier");
        String pluginName = (String) invokeMethod(identifier, "getNamespace");
        String rootContainerName = (String) invokeMethod(location, "getRootContainerName");
        // Example: container "orders" with namespace "http" gives flow "orders"; with
        // "http-policy" it gives policy "orders" and a null flow.
        if (HTTP_POLICY_NAMESPACE.equals(pluginName)) {
            return new MuleAppData(null, rootContainerName, pluginName);
        }
        return new MuleAppData(rootContainerName, null, pluginName);
    }

    /** The app data of the message source of a MessageProcessContext. */
    public static MuleAppData getMuleFlowDataFromContext(Object messageProcessContext) {
        // Null when the context has no getMessageSource or the source yields no location.
        return getMuleAppData(invokeMethod(messageProcessContext, "getMessageSource"));
    }
}
