// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.util.feedback;

public interface IModuleFeedbackChannel {
    void info(Module module, String message);

    void error(Module module, String message);

    void debug(Module module, String message);

    void debug(Module module, String message, Throwable throwable);

    void trace(Module module, String message);

    boolean isDebugEnabled();

    boolean isDebugEnabled(Module module);

    boolean isTraceEnabled();
}
