package com.ca.apm.agent.extension.mule4.gateway.util;

import com.wily.util.feedback.Module;

/**
 * Constants of the Mule 4 HTTP tracers.
 */
public final class Mule4GatewayConstants {

    /** The feedback module the HTTP tracers and the name formatter log under. */
    public static final Module MODULE = new Module("Mule4Gateway");

    /**
     * No instances; the class only holds constants.
     */
    private Mule4GatewayConstants() {
    }
}
