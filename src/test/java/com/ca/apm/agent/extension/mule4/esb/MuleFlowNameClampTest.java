/*
 * Checks that flow and process names beyond their clamps are reported under Default, while the
 * name they would have had is kept in the invocation data under "Actual Path". The agent clamps
 * flows at two names and processes at one. Flow starts are checked through the
 * concurrent-invocation counter their path gets, and process names through
 * buildFlowProcessClampValidation directly.
 */
package com.ca.apm.agent.extension.mule4.esb;

import com.ca.apm.agent.extension.mule4.esb.tracer.FlowStartTracer;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import org.junit.Test;

import static com.ca.apm.agent.extension.mule4.MuleFixture.*;
import static org.junit.Assert.*;

public class MuleFlowNameClampTest {

    /**
     * Flow clamp 2 and process clamp 1, given as property name-value pairs.
     */
    private final IAgent agent = agent("introscope.agent.flowName.clamp", "2", "introscope.agent.processes.clamp", "1");
    private final FlowStartTracer flowStart = new FlowStartTracer(agent, parameters(), new ProbeIdentification(), null);

    /**
     * The counter FlowStartTracer raises for a path; a path never used reads 0.
     */
    private int concurrentInvocations(String flowPath) {
        return agent.IAgent_getDataAccumulatorFactory()
                .safeGetIntegerFluctuatingCounterDataAccumulator(flowPath + ":Concurrent Invocations").getValue();
    }

    @Test
    public void flowsPastTheClampAreReportedUnderDefault() {
        // orders and stock take the two flow names the clamp allows.
        flowStart.ITracer_startTrace(0, flowProcess(template(), "orders"));
        flowStart.ITracer_startTrace(0, flowProcess(template(), "stock"));
        InvocationData third = flowProcess(template(), "billing");
        // billing is a third name, so it counts under Default while its own name is kept on its
        // invocation data.
        flowStart.ITracer_startTrace(0, third);
        // orders is already known, so it counts under its own name again, giving 2 for orders.
        flowStart.ITracer_startTrace(0, flowProcess(template(), "orders"));

        assertEquals(1, concurrentInvocations("Mule|Flow|Default"));
        assertEquals("Mule|Flow|billing", third.get("Actual Path"));
        assertEquals(0, concurrentInvocations("Mule|Flow|billing"));
        assertEquals(2, concurrentInvocations("Mule|Flow|orders"));
    }

    @Test
    public void processesPastTheClampAreReportedUnderDefault() {
        // Only the clamp's "Actual Path" entry is expected to be written into this data.
        InvocationData data = new InvocationData(null);
        // validate is the first process, within the clamp of 1, so its path comes back unchanged.
        assertEquals("Mule|Flow|orders|Processes|validate",
                MuleFlowNameClamp.buildFlowProcessClampValidation("Mule|Flow|orders|Processes|validate", data));
        // store is a second process, past the clamp, so its last segment becomes Default and the
        // full path is kept under "Actual Path".
        assertEquals("Mule|Flow|orders|Processes|Default",
                MuleFlowNameClamp.buildFlowProcessClampValidation("Mule|Flow|orders|Processes|store", data));
        assertEquals("Mule|Flow|orders|Processes|store", data.get("Actual Path"));
    }
}
