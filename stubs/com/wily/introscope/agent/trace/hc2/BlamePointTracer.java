// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.util.properties.AttributeListing;

import java.util.Map;
import java.util.TreeMap;

/** A component of the current thread's transaction, open from start to finish of the traced call. */
public class BlamePointTracer extends ASingleInstanceTracerFactory {

    public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
                            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int flags, InvocationData data) {
        data.put("Transaction", AsyncTransactionContext.current());
    }

    /** Prints the component with the parameters its invocation's callback adds. */
    public void ITracer_finishTrace(int flags, InvocationData data) {
        Map<String, Object> parameters = new TreeMap<>();
        IInvocationDataParameterCallback callback = data.getParameterCallback();
        if (callback != null) {
            callback.IInvocationDataParameterCallback_addParameters(data, parameters);
        }
        System.out.println("Component of " + data.get("Transaction") + ": " + parameters);
    }

    public BlamePointTracer getComponentTracer() {
        return this;
    }

    /** The cross-process values that came in with the current thread's transaction. */
    public AsyncTransactionContext getCrossProcessDataCache() {
        return AsyncTransactionContext.current();
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
