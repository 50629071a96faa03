/*
 * Ends an async HTTP backend trace for Mule 4 on top of the agent's base backend-end tracer.
 * Status code and message are delegated to the MuleAsyncDataResolver singleton held in a field. A
 * debug log entry is written before the base finish runs, and shutoff combines the base check with
 * the Mule version property.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.esb.formatter.MuleAsyncDataResolver;
import com.ca.apm.agent.extension.mule4.mule.MuleDebugLog;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncHttpBackendEndTracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

public class MuleHttpAsyncBackendEndTracer
  extends AsyncHttpBackendEndTracer
{
  private final HttpDataResolver dataResolver = MuleAsyncDataResolver.getInstance();
  private final IModuleFeedbackChannel moduleFeedback;
  
  public MuleHttpAsyncBackendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
    this.moduleFeedback = agent.IAgent_getModuleFeedback();
  }
  
  /**
   * True only when the singleton lookup returned null; the status getters below call the resolver
   * without checking it.
   */
  public boolean isNullDataResolver()
  {
    if (this.dataResolver == null) {
      return true;
    }
    return false;
  }
  
  public int getHttpStatusCode(InvocationData invocationData)
  {
    return this.dataResolver.getHttpStatusCode(this.agent, invocationData);
  }
  
  public String getHttpStatusMessage(InvocationData invocationData)
  {
    return this.dataResolver.getHttpStatusMessage(this.agent, invocationData);
  }
  
  public void ITracer_finishTrace(int flags, InvocationData data)
  {
    // Logged before the base finish, so the entry sees the invocation data as it stands before the
    // trace is closed.
    MuleDebugLog.getInstance().asyncBackendEndLogMessage(data, this.feedback);
    super.ITracer_finishTrace(flags, data);
  }
  
  // Active only when no Mule version is configured or the configured version is 4
  public boolean ITracerFactory_isShutoff()
  {
    String mule_version = getAgent().IAgent_getIndexedProperties().getProperty("introscope.agent.mule.version");
    if ((super.ITracerFactory_isShutoff()) || ((mule_version != null) && (!"4".equals(mule_version)))) {
      return true;
    }
    return false;
  }
}
