/*
 * Starts an async HTTP backend trace for Mule 4 outbound calls and carries correlation to the
 * remote side by writing a header straight into the request object. The constructor configures the
 * shared MuleDebugLog singleton from agent properties and gives it the agent's async virtual
 * stack, so every instance reapplies that shared state. The base start is followed by a debug log
 * entry. The HTTP method comes from MuleAsyncDataResolver, and shutoff also depends on the Mule
 * version property.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.esb.formatter.MuleAsyncDataResolver;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.ca.apm.agent.extension.mule4.mule.MuleDebugLog;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncHttpBackendStartTracer;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MuleHttpAsyncBackendStartTracer
  extends AsyncHttpBackendStartTracer
{
  private final IModuleFeedbackChannel moduleFeedback;
  
  public MuleHttpAsyncBackendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
    this.moduleFeedback = agent.IAgent_getModuleFeedback();
    MuleDebugLog.getInstance().readAsyncBackDebugLogFromConfig(agent.IAgent_getIndexedProperties());
    MuleDebugLog.getInstance().setAsyncStack(AsyncVirtualStack.getInstance(agent));
  }
  
  // Writes the header directly into the request's internal "headers.values" map via reflection
  protected void insertHttpRequestHeader(InvocationData invocationData, String headerName, String headerValue)
  {
    // The request is expected as the first invocation argument; when it is null, nothing is
    // injected and only a debug line is logged.
    Object request = invocationData.getInvocationParameterAsObject(0);
    if (request == null)
    {
      MuleUtility.logDebug("Request was null on Grizzly HTTP outbound correlation");
      return;
    }
    try
    {
      // Reaches the request's "headers" field by reflection, then that object's "values" map, so
      // this depends on those field names existing on the runtime classes.
      Object httpHeadersObj = ReflectionUtils.getFieldValueOfObject(request.getClass(), request, "headers");
      if (httpHeadersObj == null)
      {
        getModuleFeedback().error(this.module, "Grizzly HTTP outbound correlation - headers null");
      }
      else
      {
        // If the reflective lookup fails or the map is null, the resulting exception is caught
        // below and reported as an injection error.
        Map<String, List<String>> headersMap = (Map)ReflectionUtils.getFieldValueOfObject(httpHeadersObj.getClass(), httpHeadersObj, "values");
        List<String> valuesList = new ArrayList(1);
        valuesList.add(headerValue);
        // The name is lowercased, so "X-Corr" is stored as "x-corr", and put replaces any values
        // already held under that key with a single-item list.
        headersMap.put(headerName.toLowerCase(), valuesList);
      }
    }
    catch (Exception e)
    {
      getModuleFeedback().error(this.module, "Error injecting http header information: " + e.getMessage());
      if (getModuleFeedback().isDebugEnabled(this.module)) {
        getModuleFeedback().debug(this.module, e.getMessage(), e);
      }
    }
  }
  
  public void ITracer_startTrace(int flags, InvocationData data)
  {
    super.ITracer_startTrace(flags, data);
    MuleDebugLog.getInstance().asyncBackendStartLogMessage(data, this.feedback);
  }
  
  protected String getHttpMethod(InvocationData invocationData)
  {
    // The resolver is given no agent, only the invocation data.
    return MuleAsyncDataResolver.getInstance().getHttpMethod(null, invocationData);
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
