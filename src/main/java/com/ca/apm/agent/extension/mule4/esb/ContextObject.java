package com.ca.apm.agent.extension.mule4.esb;

/**
 * What FlowStartTracer hands to FlowEndTracer through the flow's processing template: when the flow
 * started and the (clamped) metric path it reports under.
 */
public class ContextObject {

    /**
     * A System.currentTimeMillis value; updateAverageResponseTime subtracts it from that same
     * clock.
     */
    private final long startTime;
    private final String path;

    public ContextObject(final long startTime, final String path) {
        this.startTime = startTime;
        this.path = path;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getPath() {
        return path;
    }
}
