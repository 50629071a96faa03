/*
 * Reuses the agent's async thread-fragment correlation tracer as is, apart from its shutoff check,
 * which reads only the Mule version property and does not consult the base class shutoff.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncThreadFragmentCorrelationTracer;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

public class MuleAsyncThreadFragmentCorrelationTracer
  extends AsyncThreadFragmentCorrelationTracer
{
  public MuleAsyncThreadFragmentCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
  }
  
  // Shut off when a Mule version other than 4 is configured
  public boolean ITracerFactory_isShutoff()
  {
    String mule_version = getAgent().IAgent_getIndexedProperties().getProperty("introscope.agent.mule.version");
    // An unset property or "4" keeps the tracer active, while "3" turns it off.
    if ((mule_version != null) && (!"4".equals(mule_version))) {
      return true;
    }
    return false;
  }
}
