/*
 * Records per-flow metrics under a flow path with fixed suffixes, and reads and writes named
 * variables on the context that Mule's flow processing template reaches through its completion
 * handler. Variable access goes from the template's completionHandler field to that handler's
 * context field, then calls addVariable or getVariable by reflection; a missing link throws one of
 * the declared exceptions to the caller. Logging goes through the channel held by
 * ModuleFeedbackHolder and does nothing while none has been handed in.
 */
package com.ca.apm.agent.extension.mule4.esb.util;

import com.ca.apm.agent.extension.mule4.esb.ContextObject;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

/**
 * Flow metrics, the flow's variables on Mule's source callback context, and logging through the
 * feedback channel held by ModuleFeedbackHolder.
 */
public final class MuleUtility {

    /**
     * Appended to a flow path, for example "Mule|Flow|orders:Concurrent Invocations", the name the
     * clamp test reads back.
     */
    private static final String CONCURRENT_INVOCATIONS = ":Concurrent Invocations";
    private static final String RESPONSES_PER_INTERVAL = ":Responses Per Interval";
    private static final String AVERAGE_RESPONSE_TIME = ":Average Response Time (ms)";

    private MuleUtility() {
    }

    /**
     * Writes only when the channel exists and debug is enabled for the MuleESB module.
     */
    public static void logDebug(final String message) {
        final IModuleFeedbackChannel feedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();
        if (feedback != null && feedback.isDebugEnabled(MuleConstants.MODULE)) {
            feedback.debug(MuleConstants.MODULE, message);
        }
    }

    /**
     * Writes at info level under the MuleESB module, with no level check.
     */
    public static void logWarn(final String message) {
        final IModuleFeedbackChannel feedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();
        if (feedback != null) {
            feedback.info(MuleConstants.MODULE, message);
        }
    }

    /**
     * Each increment needs a matching decrement at flow end; two starts of "orders" with no end
     * leave the counter at 2.
     */
    public static void incrementConcurrentInvocationCounter(final String flowPath, final DataAccumulatorFactory factory) {
        factory.safeGetIntegerFluctuatingCounterDataAccumulator(flowPath + CONCURRENT_INVOCATIONS)
                .IIntegerFluctuatingCounterDataAccumulator_increment();
    }

    public static void decrementConcurrentInvocationCounter(final String flowPath, final DataAccumulatorFactory factory) {
        factory.safeGetIntegerFluctuatingCounterDataAccumulator(flowPath + CONCURRENT_INVOCATIONS)
                .IIntegerFluctuatingCounterDataAccumulator_decrement();
    }

    /**
     * Adds one incidence to the interval counter for each call.
     */
    public static void incrementReponsesPerInterval(final String flowPath, final DataAccumulatorFactory factory) {
        factory.safeGetIntervalCounterDataAccumulator(flowPath + RESPONSES_PER_INTERVAL)
                .IIntervalCounterDataAccumulator_addSingleIncidence();
    }

    /** Records the milliseconds since the flow started. */
    public static void updateAverageResponseTime(final InvocationData invocationData, final ContextObject contextObject,
                                                 final DataAccumulatorFactory factory, final String flowPath) {
        // Wall-clock difference: a flow started at 1000 and ending at 1250 records 250 ms.
        final long responseTime = System.currentTimeMillis() - contextObject.getStartTime();
        factory.safeGetIntegerAverageDataAccumulator(flowPath + AVERAGE_RESPONSE_TIME)
                .IIntegerAverageDataAccumulator_recordDataPoint((int) responseTime);
    }

    /**
     * The context must have a public addVariable(String, Object); the value is stored under the
     * name given.
     */
    public static void injectVariableIntoMessageProcessTemplate(final Object messageProcessTemplate, final Object value,
                                                                final String name)
            throws NoSuchFieldException, ReflectionLookupException, IllegalAccessException, InvocationTargetException {
        final Object context = getSourceCallbackContext(messageProcessTemplate);
        ReflectionUtils.getMethod(context.getClass(), "addVariable", String.class, Object.class).invoke(context, name, value);
    }

    /** The variable's value, or null when the context holds none. */
    public static Object getVariableValueFromModuleFlowProcessingTemplate(final Object messageProcessTemplate,
                                                                          final String name)
            throws NoSuchFieldException, ReflectionLookupException, IllegalAccessException, InvocationTargetException {
        final Object context = getSourceCallbackContext(messageProcessTemplate);
        // getVariable returns an Optional, which the cast relies on.
        final Optional<?> value = (Optional<?>) ReflectionUtils.getMethod(context.getClass(), "getVariable", String.class)
                .invoke(context, name);
        return value.orElse(null);
    }

    /** The template's completionHandler, then that handler's context. */
    private static Object getSourceCallbackContext(final Object messageProcessTemplate)
            throws NoSuchFieldException, ReflectionLookupException, IllegalAccessException {
        // getDeclaredField looks only at the template's own class, so the field must be declared
        // there and not in a superclass.
        final Field completionHandlerField = messageProcessTemplate.getClass().getDeclaredField("completionHandler");
        completionHandlerField.setAccessible(true);
        final Object completionHandler = completionHandlerField.get(messageProcessTemplate);
        // The handler's context field is read through ReflectionUtils, which throws
        // ReflectionLookupException when it is not found.
        return ReflectionUtils.getFieldValueOfObject(completionHandler.getClass(), completionHandler, "context");
    }
}
