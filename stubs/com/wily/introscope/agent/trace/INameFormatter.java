// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.trace;

public interface INameFormatter {
    String INameFormatter_format(String name, InvocationData invocationData);
}
