package com.ca.apm.agent.extension.mule4.common.data;

/**
 * Where a traced Mule component runs: its flow, or its policy when it runs in an HTTP policy, and the
 * plugin (namespace) it belongs to.
 */
public class MuleAppData {

    private final String flowName;
    private final String policyName;
    private final String pluginName;

    public MuleAppData(String flowName, String policyName, String pluginName) {
        this.flowName = flowName;
        this.policyName = policyName;
        this.pluginName = pluginName;
    }

    public String getFlowName() {
        return flowName;
    }

    public String getPolicyName() {
        return policyName;
    }

    public String getPluginName() {
        return pluginName;
    }

    /**
     * False for null and for "" alike; MuleExtractData always leaves either the flow or the policy
     * null.
     */
    public boolean hasFlowName() {
        return isSet(flowName);
    }

    public boolean hasPolicyName() {
        return isSet(policyName);
    }

    public boolean hasPluginName() {
        return isSet(pluginName);
    }

    /**
     * Null and empty count the same, so callers need check only one helper.
     */
    private static boolean isSet(String value) {
        return value != null && !value.isEmpty();
    }

    @Override
    public String toString() {
        return "MuleAppData [flowName=" + flowName + ", policyName=" + policyName + ", pluginName=" + pluginName + "]";
    }
}
