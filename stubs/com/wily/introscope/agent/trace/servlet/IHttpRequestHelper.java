// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.trace.servlet;

public interface IHttpRequestHelper {
    String getRequestURI(Object request);

    String getHeader(Object request, String name);
}
