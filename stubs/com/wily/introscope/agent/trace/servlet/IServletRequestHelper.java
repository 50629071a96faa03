// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.trace.servlet;

import com.wily.util.feedback.IModuleFeedbackChannel;

public interface IServletRequestHelper extends IHttpRequestHelper {
    void setFeedback(IModuleFeedbackChannel feedback);
}
