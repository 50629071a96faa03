/*
 * Closes a Mule flow invocation opened by FlowStartTracer. It reads back the ContextObject stored
 * under "__CA_FlowContextObject" on the traced template. It then uses that object's path to lower
 * the concurrent invocation counter, raise responses per interval and update average response
 * time. Because the path comes from the context, end metrics land on the node the start tracer
 * chose, including a "Default" node after clamping. With no template or no stored context nothing
 * is recorded, which pairs with the start side skipping its counter increment when injection
 * failed. All work happens in ITracer_startTrace.
 */
package com.ca.apm.agent.extension.mule4.esb.tracer;

import com.ca.apm.agent.extension.mule4.esb.ContextObject;
import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.ca.apm.agent.extension.mule4.mule.MuleDebugLog;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

public class FlowEndTracer extends ASingleInstanceTracerFactory {


    private final IModuleFeedbackChannel fModuleFeedback;

    public FlowEndTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe,
                         final Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        fModuleFeedback = agent.IAgent_getModuleFeedback();
    }

    @Override
    public void ITracer_startTrace(final int tracerIdx, final InvocationData invocationData) {

        // Here the template is the instrumented object itself, while the start tracer reads it
        // from the first call parameter.
        final Object messageProcessTemplate = invocationData.getInvocationObject();
        if (messageProcessTemplate == null) {
            if (fModuleFeedback.isDebugEnabled()) {
                fModuleFeedback.debug(MuleConstants.MODULE, "messageProcessTemplate found as null when trying to get startInformation");
            }
            return;
        }
        final ContextObject contextObject = getContextObject(messageProcessTemplate);
        if (contextObject == null) {
            return;
        }
        final DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();

        final String flowPath = contextObject.getPath();
        // Uses the same clamped path as the start tracer's increment, so the concurrent count for
        // a node returns to its prior value.
        MuleUtility.decrementConcurrentInvocationCounter(flowPath, factory);

        MuleUtility.incrementReponsesPerInterval(flowPath, factory);

        // The response time is measured from the start time held in the context object.
        MuleUtility.updateAverageResponseTime(invocationData, contextObject, factory, flowPath);

        MuleDebugLog.getInstance().asyncFlowEndLogMessage(invocationData, fModuleFeedback);
    }

    /**
     * Returns null when nothing was stored or when one of the four reflection failures occurs.
     * Those failures are only logged at debug level, so flow end does not raise them into the
     * traced call.
     */
    private ContextObject getContextObject(final Object messageProcessTemplate) {

        ContextObject contextObject = null;
        try {
            Object optionalValue = MuleUtility.
                    getVariableValueFromModuleFlowProcessingTemplate(
                            messageProcessTemplate, "__CA_FlowContextObject");
            if (optionalValue == null)
                return null;
            contextObject = (ContextObject) optionalValue;
        } catch (NoSuchFieldException e) {
            MuleUtility.logDebug("NoSuchFieldException when trying to retrieve flowContextObject to messageProcessTemplate");

        } catch (ReflectionLookupException e) {
            MuleUtility.logDebug("ReflectionLookupException when trying to retrieve flowContextObject to messageProcessTemplate");
        } catch (IllegalAccessException e) {
            MuleUtility.logDebug("IllegalAccessException when trying to retrieve flowContextObject to messageProcessTemplate");
        } catch (InvocationTargetException e) {
            MuleUtility.logDebug("InvocationTargetException when trying to retrieve flowContextObject to messageProcessTemplate");
        }

        return contextObject;
    }

    /**
     * Left empty; the metrics are recorded when the end probe starts.
     */
    @Override
    public void ITracer_finishTrace(final int tracerIdx, final InvocationData invocationData) {
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
