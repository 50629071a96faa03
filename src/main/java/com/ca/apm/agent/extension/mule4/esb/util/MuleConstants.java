package com.ca.apm.agent.extension.mule4.esb.util;

import com.wily.util.feedback.Module;

/**
 * Constants of the Mule flow tracers.
 */
public final class MuleConstants {

    /** The feedback module the flow tracers and the flow clamps log under. */
    public static final Module MODULE = new Module("MuleESB");

    /**
     * No instances; the class only holds constants.
     */
    private MuleConstants() {
    }
}
