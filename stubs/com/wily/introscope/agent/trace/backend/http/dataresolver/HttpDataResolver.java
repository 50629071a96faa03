// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.trace.backend.http.dataresolver;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;

public interface HttpDataResolver {
    int getHttpStatusCode(IAgent agent, InvocationData data);

    String getHttpStatusMessage(IAgent agent, InvocationData data);

    String getHttpMethod(IAgent agent, InvocationData data);
}
