/*
 * Extends the agent's async frontend correlation tracer for Mule 4. The constructor caches the
 * agent's module feedback channel, and the base class does the correlation work when a trace
 * starts. After that, the shared MuleDebugLog singleton logs the invocation through the cached
 * channel. The factory shutoff check combines the base shutoff with the configured Mule version
 * property.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.mule.MuleDebugLog;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncFrontendCorrelationTracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

public class MuleAsyncFrontendCorrelationTracer
  extends AsyncFrontendCorrelationTracer
{
  private final IModuleFeedbackChannel moduleFeedback;
  
  public MuleAsyncFrontendCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
    this.moduleFeedback = agent.IAgent_getModuleFeedback();
  }
  
  // Active only when no Mule version is configured or the configured version is 4
  public boolean ITracerFactory_isShutoff()
  {
    String mule_version = getAgent().IAgent_getIndexedProperties().getProperty("introscope.agent.mule.version");
    // For example, a configured version of "3" shuts the tracer off, while an unset property or
    // "4" leaves the decision to the base class.
    if ((super.ITracerFactory_isShutoff()) || ((mule_version != null) && (!"4".equals(mule_version)))) {
      return true;
    }
    return false;
  }
  
  public void ITracer_startTrace(int flags, InvocationData invocationData)
  {
    super.ITracer_startTrace(flags, invocationData);
    MuleDebugLog.getInstance().asyncFrontendCorrelationLogMessage(invocationData, this.moduleFeedback);
  }
}
