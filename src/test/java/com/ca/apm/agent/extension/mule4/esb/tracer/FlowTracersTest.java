package com.ca.apm.agent.extension.mule4.esb.tracer;

import com.ca.apm.agent.extension.mule4.tracer.MuleHttpRequestAsyncFrontendStartTracer;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static com.ca.apm.agent.extension.mule4.MuleFixture.*;
import static org.junit.Assert.*;

public class FlowTracersTest {

    private static final ProbeIdentification PROBE = new ProbeIdentification();
    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets a fresh agent and
     * fresh counters, and every count below starts at 0.
     */
    private final IAgent agent = agent();
    private final DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
    private final FlowStartTracer flowStart = new FlowStartTracer(agent, parameters(), PROBE, null);
    private final FlowEndTracer flowEnd = new FlowEndTracer(agent, parameters(), PROBE, null);

    private int concurrentInvocations() {
        return metrics.safeGetIntegerFluctuatingCounterDataAccumulator("Mule|Flow|orders:Concurrent Invocations").getValue();
    }

    @Test
    public void flowStartThenEndOnTheSameTemplateRecordsOneResponse() {
        Object template = template();

        flowStart.ITracer_startTrace(0, flowProcess(template, "orders"));
        assertEquals(1, concurrentInvocations());
        flowEnd.ITracer_startTrace(0, new InvocationData(template));
        // This end passes a different template. The response count of 1 below shows that only the
        // template used at the start closes the flow.
        flowEnd.ITracer_startTrace(0, new InvocationData(template()));

        assertEquals(0, concurrentInvocations());
        assertEquals(1, metrics.safeGetIntervalCounterDataAccumulator("Mule|Flow|orders:Responses Per Interval").getCount());
        assertEquals(1, metrics.safeGetIntegerAverageDataAccumulator("Mule|Flow|orders:Average Response Time (ms)").getCount());
    }

    @Test
    public void flowStartRaisesNoCountWhenItCannotStoreTheContextForTheEnd() {
        // A plain Object stands where a template goes, so the start has nowhere to keep its
        // context and the gauge must stay at 0.
        flowStart.ITracer_startTrace(0, flowProcess(new Object(), "orders"));

        assertEquals(0, concurrentInvocations());
    }

    @Test
    public void flowStartReportsTheFrontendUnderTheIncomingTxnTraceId() {
        // The trailing arguments are a header name and value, so the request arrives with CorID
        // set to the caller's transaction id.
        InvocationData handleRequest = handleRequest("orders", "http", request("/api/orders", "CorID", "caller-txn"));
        new MuleHttpRequestAsyncFrontendStartTracer(agent, parameters(), PROBE, null).ITracer_startTrace(0, handleRequest);
        // This is read before the flow starts, because the flow start swaps the frontend's
        // transaction id for the caller's.
        String ownTransactionId = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(handleRequest).transactionId;
        InvocationData process = flowProcess(template(), "orders");

        flowStart.ITracer_startTrace(0, process);

        assertEquals(ownTransactionId, decoration("txnIdForMuleFrontend", "Frontend component"));
        assertEquals("caller-txn", AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(process).transactionId);
        Map<String, Object> componentParameters = new HashMap<>();
        // Component parameters are only reachable through the invocation's parameter callback,
        // which fills the map passed in.
        process.getParameterCallback().IInvocationDataParameterCallback_addParameters(process, componentParameters);
        assertEquals("caller-txn", componentParameters.get("TxnTraceId"));
    }
}
