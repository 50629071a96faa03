package com.ca.apm.agent.extension.mule4.gateway.util;

import com.wily.util.feedback.IModuleFeedbackChannel;

/**
 * Holds the agent's feedback channel for code that has no agent at hand; the first channel handed
 * in is kept.
 */
public final class ModuleFeedbackHolder {

    private static final ModuleFeedbackHolder INSTANCE = new ModuleFeedbackHolder();

    /**
     * Volatile, so the unsynchronized getter sees a channel set on another thread.
     */
    private volatile IModuleFeedbackChannel moduleFeedback;

    private ModuleFeedbackHolder() {
    }

    public static ModuleFeedbackHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that of two racing callers only the first channel is kept; a null argument
     * leaves the slot empty for a later call.
     */
    public synchronized void ensureModuleFeedbackObject(IModuleFeedbackChannel moduleFeedback) {
        if (this.moduleFeedback == null) {
            this.moduleFeedback = moduleFeedback;
        }
    }

    /** The channel, or null while no tracer has handed one in. */
    public IModuleFeedbackChannel getModuleFeedback() {
        return moduleFeedback;
    }
}
