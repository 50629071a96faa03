// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.IAgent;
import com.wily.util.properties.AttributeListing;

/** A tracer the agent builds once per probe and calls at the start and finish of every traced call. */
public abstract class ASingleInstanceTracerFactory {
    private final IAgent agent;

    public ASingleInstanceTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
                                        Object sampleTracedObject) {
        this.agent = agent;
    }

    public IAgent getAgent() {
        return agent;
    }

    public abstract void ITracer_startTrace(int flags, InvocationData data);

    public abstract void ITracer_finishTrace(int flags, InvocationData data);

    public abstract ReentrancyLevel ITracerFactory_getReentrancyLevel();

    public abstract boolean ITracerFactory_isShutoff();
}
