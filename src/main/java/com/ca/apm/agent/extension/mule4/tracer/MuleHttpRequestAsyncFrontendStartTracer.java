/*
 * Begins the async frontend trace of a Mule 4 HTTP listener request. startTrace pulls the Grizzly
 * request out of the request-context argument and stores three things in the invocation data: that
 * request, a map of path, URL and selected header values, and the listener's app data. It then
 * runs the base start. The overridden hooks for the request helper, request object and application
 * name read those stored entries back. After a debug log entry, flow, policy, plugin, client and
 * user values are attached as parameters to the frontend component on the async stack. Shutoff
 * also depends on the Mule version property.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleRequestParamNames;
import com.ca.apm.agent.extension.mule4.grizzlyhelper.GrizzlyServletHelper;
import com.ca.apm.agent.extension.mule4.mule.MuleDebugLog;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncHttpFrontendStartTracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MuleHttpRequestAsyncFrontendStartTracer
  extends AsyncHttpFrontendStartTracer
{
  private final IModuleFeedbackChannel moduleFeedback;
  private final String userIdHeaderField;
  /**
   * Used as the full key, while the policy name key also gets MuleKeywords.ATTR_KEY_PREFIX in
   * front.
   */
  private static final String ATTRIBUTE_FLOW_NAME = "TTPlugin.globalAttribute.FlowName";
  private static final String ATTRIBUTE_POLICY_NAME = "Policy Name";
  private static final String ATTRIBUTE_PLUGIN_NAME = "Plugin Name";
  private static final String ATTRIBUTE_CLIENT_ID = "Client ID";
  
  public MuleHttpRequestAsyncFrontendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
    this.moduleFeedback = agent.IAgent_getModuleFeedback();
    // Header name to read the user id from; a null or blank value turns user id capture off.
    this.userIdHeaderField = parameters.get("userid.header.parameter");
    ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(this.moduleFeedback);
    MuleDebugLog.getInstance().readAsyncFrontendDebugLogFromConfig(agent.IAgent_getIndexedProperties());
  }
  
  protected IHttpRequestHelper getHttpRequestHelper(InvocationData invocationData)
  {
    // Builds a new GrizzlyServletHelper on each call, wrapping the request that startTrace stored.
    Object grizzlyHttpRequest = invocationData.get(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName());
    GrizzlyServletHelper reqHelper = new GrizzlyServletHelper();
    reqHelper.setGrizzlyServletHelper(grizzlyHttpRequest);
    reqHelper.setFeedback(this.moduleFeedback);
    return reqHelper;
  }
  
  protected Object getHttpRequestObject(InvocationData invocationData)
  {
    Object grizzlyHttpRequest = invocationData.get(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName());
    return MuleHttpOperationsDataFetcher.getHttpRequestPacket(grizzlyHttpRequest);
  }
  
  protected String getApplicationName(InvocationData invocationData)
  {
    // The flow name of the stored app data serves as the application name, and the result is null
    // when that app data is missing.
    MuleAppData muleAppData = (MuleAppData)invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());
    if (muleAppData != null) {
      return muleAppData.getFlowName();
    }
    return null;
  }
  
  public void ITracer_startTrace(int flags, InvocationData invocationData)
  {
    // Stamped before any early return, so the start time is recorded even when the request is
    // skipped.
    invocationData.storeWallClockStartTime();
    Object httpListener = invocationData.getInvocationObject();
    
    Object requestContext = invocationData.getInvocationParameterAsObject(0);
    // A null request context, or a context without a Grizzly request, ends processing before the
    // base start, so no frontend trace begins.
    if (requestContext == null)
    {
      if (this.moduleFeedback.isDebugEnabled()) {
        this.moduleFeedback.debug(Mule4GatewayConstants.MODULE, "requestContext parameter is NULL, will not process anything");
      }
      return;
    }
    Object grizzlyHttpRequest = MuleHttpOperationsDataFetcher.getRequestFromRC(requestContext);
    if (grizzlyHttpRequest == null)
    {
      if (this.moduleFeedback.isDebugEnabled()) {
        this.moduleFeedback.debug(Mule4GatewayConstants.MODULE, "grizzlyHttpRequest parameter is NULL part of requestContext, will not process anything");
      }
      return;
    }
    // Everything stored here precedes the base start, so the hooks above, which read these keys,
    // find them.
    invocationData.put(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName(), grizzlyHttpRequest);
    
    Map<String, String> parameters = prepareRequestParameters(grizzlyHttpRequest);
    invocationData.put(MuleRequestParamNames.REQUEST_PARAMETERS.getValue(), parameters);
    MuleAppData muleAppData = MuleExtractData.getMuleAppData(httpListener);
    if (this.moduleFeedback.isTraceEnabled()) {
      this.moduleFeedback.trace(Mule4GatewayConstants.MODULE, "MuleHttpRequestAsyncFrontendStartTracer - " + muleAppData);
    }
    invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);
    
    super.ITracer_startTrace(flags, invocationData);
    
    MuleDebugLog.getInstance().asyncFrontendStartLogMessage(invocationData, this.moduleFeedback);
    
    // Runs after the base start and reads back the app data and parameter map stored above.
    injectParameters(invocationData);
  }
  
  private Map<String, String> prepareRequestParameters(Object req)
  {
    // Path and URL are always put, even if the fetcher returns null for them.
    Map<String, String> parameters = new HashMap();
    String reqPath = MuleHttpOperationsDataFetcher.getPathFromRequest(req);
    String reqUrl = MuleHttpOperationsDataFetcher.getRequestUrlFromRequest(req);
    
    parameters.put(MuleRequestParamNames.REQUEST_PATH.getValue(), reqPath);
    parameters.put(MuleRequestParamNames.REQUEST_URL.getValue(), reqUrl);
    Collection<String> headNames = MuleHttpOperationsDataFetcher.getHeaderNameFromRequest(req);
    // With no header names, only path and URL are returned.
    if ((headNames == null) || (headNames.isEmpty())) {
      return parameters;
    }
    String mulePropClientId = MuleRequestParamNames.CLIENT_ID.getValue();
    String muleCorIdProp = MuleRequestParamNames.COR_ID.getValue();
    // Client id and correlation id are copied only when the request carries a header of that exact
    // name, and each is keyed by that same name.
    if (headNames.contains(mulePropClientId))
    {
      String clientIdValue = MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(req, mulePropClientId);
      parameters.put(mulePropClientId, clientIdValue);
    }
    if (headNames.contains(muleCorIdProp))
    {
      String muleCorIdValue = MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(req, muleCorIdProp);
      parameters.put(muleCorIdProp, muleCorIdValue);
    }
    // For example, with userid.header.parameter set to "x-user" and a request header x-user:
    // alice, the map gains "User ID" -> "alice".
    if ((monitorUserId()) && (headNames.contains(this.userIdHeaderField)))
    {
      String userIdValue = MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(req, this.userIdHeaderField);
      parameters.put("User ID", userIdValue);
    }
    return parameters;
  }
  
  private void injectParameters(InvocationData invocationData)
  {
    MuleAppData muleAppData = (MuleAppData)invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());
    // Each app data value is attached only when present, so a missing flow, policy or plugin name
    // adds nothing.
    if ((muleAppData != null) && (muleAppData.hasFlowName())) {
      injectProperty(invocationData, ATTRIBUTE_FLOW_NAME, 
        muleAppData.getFlowName());
    }
    if ((muleAppData != null) && (muleAppData.hasPolicyName())) {
      injectProperty(invocationData, MuleKeywords.ATTR_KEY_PREFIX.getName() + ATTRIBUTE_POLICY_NAME, 
        muleAppData.getPolicyName());
    }
    if ((muleAppData != null) && (muleAppData.hasPluginName())) {
      injectProperty(invocationData, ATTRIBUTE_PLUGIN_NAME, 
        muleAppData.getPluginName());
    }
    // Without the parameter map, client id and user id are skipped.
    Map<String, String> parameters = (Map)invocationData.get(MuleRequestParamNames.REQUEST_PARAMETERS.getValue());
    if (parameters == null) {
      return;
    }
    String clientId = parameters.get(MuleRequestParamNames.CLIENT_ID.getValue());
    if (clientId != null) {
      // The client id is attached under the "Client ID" label, not under the header name it was
      // read by.
      injectProperty(invocationData, ATTRIBUTE_CLIENT_ID, clientId);
    }
    String userId = parameters.get("User ID");
    if (userId != null) {
      injectProperty(invocationData, "User ID", userId);
    }
  }
  
  private boolean monitorUserId()
  {
    // Whitespace-only values such as "  " count as unset.
    if ((this.userIdHeaderField == null) || (this.userIdHeaderField.trim().isEmpty())) {
      return false;
    }
    return true;
  }
  
  // Active only when no Mule version is configured or the configured version is 4
  public boolean ITracerFactory_isShutoff()
  {
    String mule_version = getAgent().IAgent_getIndexedProperties().getProperty("introscope.agent.mule.version");
    // For example, version "3" shuts the tracer off, while an unset property or "4" defers to the
    // base check.
    if ((super.ITracerFactory_isShutoff()) || ((mule_version != null) && (!"4".equals(mule_version)))) {
      return true;
    }
    return false;
  }
  
  private void injectProperty(InvocationData invocationData, String key, String value)
  {
    // All attributes go onto the "Frontend component", the same component from which the end
    // tracer reads "txnIdForMuleFrontend".
    this.asyncStack.decorateComponentWithParam(invocationData, key, value, "Frontend component");
  }
}
