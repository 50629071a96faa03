/*
 * Ends the async frontend trace of a Mule 4 HTTP listener once its response is ready. On start, it
 * reads the response argument and finds the listener behind the callback object through a
 * configurable field. It stores the listener's app data in the invocation data, runs the base
 * start and, if configured, writes a correlation id header into the response. On finish, it
 * temporarily replaces the cached frontend transaction id with the decorated value while the base
 * finish runs. Status code and message are read from the response argument, and shutoff also
 * depends on the Mule version property.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;
import com.ca.apm.agent.extension.mule4.mule.MuleDebugLog;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncHttpFrontendEndTracer;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class MuleHttpRequestAsyncFrontendEndTracer
  extends AsyncHttpFrontendEndTracer
{
  /**
   * Tracer parameter naming the callback field that holds the listener.
   */
  private static final String REQUEST_HANDLER_FIELD_NAME = "request_handler_field_name";
  private String requestHandlerFieldName;
  private final AsyncVirtualStack asyncStack;
  private final IModuleFeedbackChannel moduleFeedback;
  /**
   * Set once in the constructor; null when response correlation headers are disabled.
   */
  private final String responseCorIdHeaderName;
  
  public boolean isNullDataResolver()
  {
    // Always reports no resolver; the status getters below read the response argument through the
    // fetcher instead.
    return true;
  }
  
  public int getHttpStatusCode(InvocationData invocationData)
  {
    Object response = invocationData.getInvocationParameterAsObject(0);
    return MuleHttpOperationsDataFetcher.getStatusCodeFromResponse(response);
  }
  
  public String getHttpStatusMessage(InvocationData invocationData)
  {
    Object response = invocationData.getInvocationParameterAsObject(0);
    return MuleHttpOperationsDataFetcher.getReasonPhraseFromResponse(response);
  }
  
  public MuleHttpRequestAsyncFrontendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
    this.moduleFeedback = agent.IAgent_getModuleFeedback();
    this.requestHandlerFieldName = parameters.get(REQUEST_HANDLER_FIELD_NAME);
    if ((this.requestHandlerFieldName == null) || (this.requestHandlerFieldName.isEmpty())) {
      // Fallback field name, used when the parameter is absent or empty.
      this.requestHandlerFieldName = "val$requestHandler";
    }
    ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(this.moduleFeedback);
    // Depends only on the parameters; for example, add_response_cor_id=true with no name
    // configured gives "CorID".
    this.responseCorIdHeaderName = readResponseCorIdHeaderName(parameters);
    this.asyncStack = AsyncVirtualStack.getInstance(agent);
  }
  
  public void ITracer_startTrace(int flags, InvocationData invocationData)
  {
    Object httpResponseReadyCallback = invocationData.getInvocationObject();
    Object response = invocationData.getInvocationParameterAsObject(0);
    // A null response returns before the base start, so no trace begins and no header is added.
    if (response == null)
    {
      if (this.moduleFeedback.isDebugEnabled()) {
        this.moduleFeedback.debug(Mule4GatewayConstants.MODULE, "response parameter is NULL, will not process anything");
      }
      return;
    }
    // Stored before the base start, so the flow app data is already in the invocation data when
    // the base trace begins.
    extractRequestHandlerData(invocationData, httpResponseReadyCallback);
    super.ITracer_startTrace(flags, invocationData);
    
    addCoridHeaderToResponse(response);
  }
  
  // Temporarily swaps the frontend transaction id for the decorated one while the base class finishes the trace
  public void ITracer_finishTrace(int flags, InvocationData data)
  {
    // Null when the transaction cache has no frontend entry for this invocation; in that case the
    // base finish runs with nothing swapped.
    AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(data);
    
    MuleDebugLog.getInstance().asyncFrontendEndLogMessage(data, this.moduleFeedback);
    String savedTransactionId = null;
    if (frontendInfo != null)
    {
      savedTransactionId = frontendInfo.transactionId;
      // Substitutes the value held under "txnIdForMuleFrontend" on the "Frontend component", the
      // same component label the start tracer decorates.
      frontendInfo.transactionId = this.asyncStack.getComponentDecoratedWithParam(data, "txnIdForMuleFrontend", "Frontend component");
    }
    super.ITracer_finishTrace(flags, data);
    if (frontendInfo != null) {
      // Restores the original id, so later users of the cached entry see it unchanged.
      frontendInfo.transactionId = savedTransactionId;
    }
  }
  
  private void extractRequestHandlerData(InvocationData invocationData, Object httpResponseReadyCallback)
  {
    // If the callback lacks the field or the field is null, no app data is stored for this
    // invocation.
    Object httpListener = MuleGatewayReflectionUtil.getObjectFromField(httpResponseReadyCallback, this.requestHandlerFieldName);
    if (httpListener == null) {
      return;
    }
    MuleAppData muleAppData = MuleExtractData.getMuleAppData(httpListener);
    if (this.moduleFeedback.isTraceEnabled()) {
      this.moduleFeedback.trace(Mule4GatewayConstants.MODULE, "MuleHttpResponseTracer - " + muleAppData);
    }
    invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);
  }
  
  private void addCoridHeaderToResponse(Object response)
  {
    if (!shouldAddResponseHeader()) {
      return;
    }
    Map<String, String> responseHeaderMap = MuleHttpOperationsDataFetcher.getHeadersFromResponse(response);
    // Without a header map from the response, nothing is written.
    if (responseHeaderMap == null) {
      return;
    }
    // A fresh CorrelationId supplies the outgoing id in its header-ready form.
    String corIdHeaderValue = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
    
    // Overwrites any header of the same name already in the response map.
    responseHeaderMap.put(this.responseCorIdHeaderName, corIdHeaderValue);
  }
  
  private String readResponseCorIdHeaderName(AttributeListing parameters)
  {
    // The header name is read only when add_response_cor_id parses as true; otherwise null
    // disables the feature.
    String addResponseCorrHeaderValue = parameters.get("add_response_cor_id");
    if (!addResponseHeader(addResponseCorrHeaderValue)) {
      return null;
    }
    String responseCorIdNameHeaderValue = parameters.get("response_cor_id_name");
    if ((responseCorIdNameHeaderValue == null) || (responseCorIdNameHeaderValue.isEmpty())) {
      responseCorIdNameHeaderValue = "CorID";
    }
    return responseCorIdNameHeaderValue;
  }
  
  private boolean addResponseHeader(String addResponseCorrHeaderValue)
  {
    // A null or blank value, such as "  ", means disabled.
    if ((addResponseCorrHeaderValue == null) || (addResponseCorrHeaderValue.trim().isEmpty())) {
      return false;
    }
    try
    {
      // Only a case-insensitive "true" enables the header; "yes" or "1" give false.
      return Boolean.parseBoolean(addResponseCorrHeaderValue);
    }
    catch (RuntimeException re) {}
    return false;
  }
  
  private boolean shouldAddResponseHeader()
  {
    if ((this.responseCorIdHeaderName == null) || (this.responseCorIdHeaderName.isEmpty())) {
      return false;
    }
    return true;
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
