/*
 * Starts tracing a Mule flow invocation and prepares the data that FlowEndTracer reads back. It
 * takes the flow name from the processing context and clamps the path "Mule|Flow|<name>" through
 * MuleFlowNameClamp. It then injects a ContextObject holding the wall-clock start time and that
 * path into the processing template under "__CA_FlowContextObject". After the concurrent counter
 * and the base blame-point start, it links the async frontend transaction to a cross-process
 * TxnTraceId when one exists. Construction also initialises the clamp and reads async debug
 * logging settings.
 */
package com.ca.apm.agent.extension.mule4.esb.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.esb.ContextObject;
import com.ca.apm.agent.extension.mule4.esb.MuleFlowNameClamp;
import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.ca.apm.agent.extension.mule4.mule.MuleDebugLog;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class FlowStartTracer extends BlamePointTracer {

    private final IModuleFeedbackChannel fModuleFeedback;
    private final AsyncVirtualStack asyncStack;

    /**
     * Constructor for FlowStartTracer
     * @param agent IAgent instance
     * @param parameters Attribute parameters
     * @param probe   Probe Identification
     * @param sampleTracedObject  Sample traced object
     */
    public FlowStartTracer(final IAgent agent, final AttributeListing parameters,
                    final ProbeIdentification probe, final Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        fModuleFeedback = agent.IAgent_getModuleFeedback();
        // May be null; updateAsyncFrontendTransactionId checks for that before each use.
        asyncStack = AsyncVirtualStack.getInstance(agent);
        // Only the first construction registers the clamp properties; later ones just replace the
        // agent reference.
        MuleFlowNameClamp.init(agent);
        MuleDebugLog.getInstance().readAsyncFlowDebugLogFromConfig(agent.IAgent_getIndexedProperties());
    }

    @Override
    public void ITracer_startTrace(final int tracerIndex, final InvocationData invocationData) {

        invocationData.storeWallClockStartTime();
        // Parameter 0 is the template that receives the context object, and parameter 1 the
        // context that yields the flow data. Either being null ends the method before any metric
        // or base-class tracing.
        final Object messageProcessTemplate = invocationData.getInvocationParameterAsObject(0);
        final Object messageProcessContext = invocationData.getInvocationParameterAsObject(1);

        if (messageProcessContext == null) {
            if (fModuleFeedback.isDebugEnabled()) {
                fModuleFeedback.debug(MuleConstants.MODULE,
                        "messageProcessContext found as null when trying to get startInformation");
            }
            return;
        }
        if (messageProcessTemplate == null) {
            if (fModuleFeedback.isDebugEnabled()) {
                fModuleFeedback.debug(MuleConstants.MODULE,
                        "messageProcessTemplate found as null when trying to get startInformation");
            }
            return;
        }
        final long startTime = invocationData.getWallClockStartTime();
        final MuleAppData muleFlowDataFromContext = MuleExtractData.getMuleFlowDataFromContext(messageProcessContext);

        // No flow data means no path, no context object and no base-class start for this call.
        if (muleFlowDataFromContext == null) {
            return;
        }

        final String flowName = muleFlowDataFromContext.getFlowName();
        // The raw name is stored, not the clamped one, so a flow reported under "Default" keeps
        // its real name in the invocation data.
        invocationData.put("flowName", flowName);


        String flowPath = "Mule|Flow|" + flowName;
        // For a clamped flow this becomes "Mule|Flow|Default", and the original path is saved
        // under "Actual Path".
        flowPath = MuleFlowNameClamp.buildFlowNameClampValidation(flowPath, invocationData);

        final ContextObject contextObject  = new ContextObject(startTime, flowPath);
        // If injection fails the end tracer finds no context, so the concurrent counter is not
        // raised either.
        final boolean contextStored = updateMessageProcessTemplate(messageProcessTemplate, contextObject);

        final DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
        if (contextStored) {
            MuleUtility.incrementConcurrentInvocationCounter(flowPath, factory);
        }

        // Runs only for invocations that passed every check above, whether or not the context was
        // stored.
        super.ITracer_startTrace(tracerIndex, invocationData);
        MuleUtility.logDebug("updateAsyncFrontendTransactionId called for flow: " + flowPath);
        updateAsyncFrontendTransactionId(invocationData);

        MuleDebugLog.getInstance().asyncFlowStartLogMessage(invocationData, fModuleFeedback);
    }

    /**
     * The frontend component is decorated with its current transaction id before that id is
     * replaced by TxnTraceId. The changed frontend info is written back to the transaction cache
     * only when such a replacement happened.
     */
    private void updateAsyncFrontendTransactionId(InvocationData invocationData) {
        if (asyncStack == null) {
            MuleUtility.logDebug("Async Stack null when trying to update frontend transactionid");
            return;
        }
        final AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);

        if (frontendInfo == null) {
            MuleUtility.logDebug("FrontendInfo null when trying to update frontend transactionid");
            return;
        }
        asyncStack.decorateComponentWithParam(invocationData, "txnIdForMuleFrontend",
                frontendInfo.transactionId, "Frontend component");
        // TxnTraceId comes from the outgoing cross-process parameters of this invocation's
        // component tracer.
        final String txnTraceId = getComponentTracer()
                .getCrossProcessDataCache().getStringParamOut("TxnTraceId");
        if (txnTraceId != null) {
            frontendInfo.transactionId = txnTraceId;
            // The callback adds the captured TxnTraceId to the parameters gathered for this
            // invocation data.
            invocationData.setParameterCallback(new IInvocationDataParameterCallback() {
                public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
                    if (txnTraceId != null) {
                        parameters.put("TxnTraceId", txnTraceId);
                        MuleUtility.logDebug("txntraceid updated for resource name: " + parameters.get("Resource Name"));
                        parameters.put("TxnTraceId", txnTraceId);
                    }
                }
            });
            asyncStack.putAsyncFrontendInfoToTransactionCache(invocationData, frontendInfo);
        }
    }

    /**
     * Returns true only when injection completes. The four reflection failures are logged at debug
     * level and yield false, which makes the caller skip the concurrent counter.
     */
    private boolean updateMessageProcessTemplate(final Object messageProcessTemplate,
        final ContextObject contextObject) {
        try {
            MuleUtility.injectVariableIntoMessageProcessTemplate(messageProcessTemplate,
                    contextObject, "__CA_FlowContextObject");
            return true;
        } catch (NoSuchFieldException e) {
            MuleUtility.logDebug("NoSuchFieldException when trying to injectVariableIntoMessageProcessTemplate");
        } catch (ReflectionLookupException e) {
            MuleUtility.logDebug("ReflectionLookupException when trying to injectVariableIntoMessageProcessTemplate");
        } catch (IllegalAccessException e) {
            MuleUtility.logDebug("IllegalAccessException when trying to injectVariableIntoMessageProcessTemplate");
        } catch (InvocationTargetException e) {
            MuleUtility.logDebug("InvocationTargetException when trying to injectVariableIntoMessageProcessTemplate");
        }
        return false;
    }
}
