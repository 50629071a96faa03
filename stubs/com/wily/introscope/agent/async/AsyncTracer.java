// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.util.concurrent.atomic.AtomicReference;

/** What the async tracers share: their agent, feedback, and the hooks their subclasses override. */
abstract class AsyncTracer extends ASingleInstanceTracerFactory {
    protected final IAgent agent;
    protected final IModuleFeedbackChannel feedback;
    protected final Module module = new Module("AsyncTracer");

    AsyncTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        this.agent = agent;
        this.feedback = agent.IAgent_getModuleFeedback();
    }

    protected IModuleFeedbackChannel getModuleFeedback() {
        return feedback;
    }

    public boolean isNullDataResolver() {
        return false;
    }

    public int getHttpStatusCode(InvocationData data) {
        return 0;
    }

    public String getHttpStatusMessage(InvocationData data) {
        return null;
    }

    /** Decorates the labelled component of the current transaction with this call's HTTP status. */
    void recordStatus(InvocationData data, String label) {
        AsyncVirtualStack stack = AsyncVirtualStack.getInstance(agent);
        stack.decorateComponentWithParam(data, "Status Code", String.valueOf(getHttpStatusCode(data)), label);
        stack.decorateComponentWithParam(data, "Status Message", getHttpStatusMessage(data), label);
    }

    /** The AtomicReference the agent keeps in an instrumented object's __Wily_txnContext field, or null. */
    @SuppressWarnings("unchecked")
    static AtomicReference<AsyncTransactionContext> txnContext(Object object) {
        try {
            return object == null ? null : (AtomicReference<AsyncTransactionContext>)
                    ReflectionUtils.getFieldValueOfObject(object.getClass(), object, "__Wily_txnContext");
        } catch (ReflectionLookupException e) {
            return null;
        }
    }

    public void ITracer_startTrace(int flags, InvocationData data) {
    }

    public void ITracer_finishTrace(int flags, InvocationData data) {
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
