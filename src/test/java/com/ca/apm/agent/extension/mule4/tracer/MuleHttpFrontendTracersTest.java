/*
 * Checks the Mule HTTP frontend start and end tracers and the request name formatter.
 * startFrontend runs the start tracer on a built request and returns the invocation, whose stored
 * request parameters, flow data and frontend component later assertions read. endFrontend then
 * runs the end tracer on that invocation's parameter-1 object with a 404 response. It returns the
 * response so the tests can see which correlation header was added. One agent serves each test, so
 * decorations and printed output come from that test's own request.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleRequestParamNames;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.ca.apm.agent.extension.mule4.nameformatter.MuleHttpRequestNameFormatter;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncTransactionContext.AsyncComponentInvocation;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;
import org.junit.Test;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

import java.util.Collections;
import java.util.Map;

import static com.ca.apm.agent.extension.mule4.MuleFixture.*;
import static org.junit.Assert.*;

public class MuleHttpFrontendTracersTest {

    private static final String FRONTEND = "Frontend component";
    private final IAgent agent = agent();

    /**
     * The trailing strings are header name and value pairs. Setting userid.header.parameter to
     * x-user-id makes that header the source of the User ID.
     */
    private InvocationData startFrontend(String container, String namespace, String uri, String... headers) {
        InvocationData data = handleRequest(container, namespace, request(uri, headers));
        new MuleHttpRequestAsyncFrontendStartTracer(agent, parameters("userid.header.parameter", "x-user-id"),
                new ProbeIdentification(), null).ITracer_startTrace(0, data);
        return data;
    }

    private HttpResponse endFrontend(InvocationData started, AttributeListing parameters) {
        HttpResponse response = new HttpResponse(404, "Not Found");
        // The end tracer's invocation object is the parameter-1 object of the started request, the
        // object the frontend transaction is tied to.
        InvocationData data = new InvocationData(started.getInvocationParameterAsObject(1), response);
        MuleHttpRequestAsyncFrontendEndTracer tracer =
                new MuleHttpRequestAsyncFrontendEndTracer(agent, parameters, new ProbeIdentification(), null);
        // Start runs before finish because the status is recorded in the start and the frontend is
        // printed in the finish.
        tracer.ITracer_startTrace(0, data);
        tracer.ITracer_finishTrace(0, data);
        return response;
    }

    @Test
    public void frontendStartRecordsTheRequestAndDecoratesTheFrontend() {
        // For "/api/orders?id=7" the stored path drops the query and becomes "/api/orders", while
        // the URL keeps it. The component name is built from the path.
        InvocationData data = startFrontend("orders", "http", "/api/orders?id=7",
                "client_id", "shop", "X-Correlation-Id", "c-1", "x-user-id", "alice");

        Map<?, ?> requestParameters = (Map<?, ?>) data.get(MuleRequestParamNames.REQUEST_PARAMETERS.getValue());
        assertEquals("/api/orders", requestParameters.get(MuleRequestParamNames.REQUEST_PATH.getValue()));
        assertEquals("/api/orders?id=7", requestParameters.get(MuleRequestParamNames.REQUEST_URL.getValue()));
        assertEquals("shop", requestParameters.get("client_id"));
        // The header was sent as X-Correlation-Id but is stored under its lower-case name.
        assertEquals("c-1", requestParameters.get("x-correlation-id"));
        assertEquals("alice", requestParameters.get("User ID"));
        assertEquals("orders", ((MuleAppData) data.get(MuleKeywords.MULE_FLOW_APP_DATA.getName())).getFlowName());
        assertEquals("Frontends|Apps|orders|URLs|/api/orders",
                AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(data).componentName);
        assertEquals("orders", decoration("TTPlugin.globalAttribute.FlowName", FRONTEND));
        assertEquals("http", decoration("Plugin Name", FRONTEND));
        assertEquals("shop", decoration("Client ID", FRONTEND));
        assertEquals("alice", decoration("User ID", FRONTEND));
    }

    @Test
    public void frontendStartInAPolicyDecoratesThePolicyName() {
        // An http-policy namespace makes the container a policy, so its name is decorated as the
        // policy name and no flow name is set.
        startFrontend("rate-limiting", "http-policy", "/api/orders");

        assertEquals("rate-limiting", decoration("TTPlugin.globalAttribute.Policy Name", FRONTEND));
        assertNull(decoration("TTPlugin.globalAttribute.FlowName", FRONTEND));
    }

    @Test
    public void frontendStartWithoutRequestContextStartsNothing() {
        // Null invocation object and parameters: the tracer must return without starting a
        // frontend.
        InvocationData data = new InvocationData(null, null, null);
        AsyncComponentInvocation before = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(data);

        new MuleHttpRequestAsyncFrontendStartTracer(agent, parameters(), new ProbeIdentification(), null)
                .ITracer_startTrace(0, data);

        assertSame(before, AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(data));
    }

    @Test
    public void frontendEndRecordsTheStatusAndAddsTheCorrelationHeaderOnlyWhenAsked() {
        InvocationData started = startFrontend("orders", "http", "/api/orders");
        String correlationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
        // The expected header value is CorrelationId's outgoing id, stripped for use in a header.
        // The output is captured so the printed status can be checked too.
        String printed = output(() -> assertEquals(correlationId,
                endFrontend(started, parameters("add_response_cor_id", "true")).getHeaders().get("CorID")));
        assertTrue(printed, printed.contains("Status Code=404") && printed.contains("Status Message=Not Found"));

        // response_cor_id_name renames the header, so only X-Trace may be present.
        assertEquals(Collections.singleton("X-Trace"), endFrontend(startFrontend("orders", "http", "/"),
                parameters("add_response_cor_id", "true", "response_cor_id_name", "X-Trace")).getHeaders().keySet());
        // Without add_response_cor_id, the response must get no headers at all.
        assertTrue(endFrontend(startFrontend("orders", "http", "/"), parameters()).getHeaders().isEmpty());
    }

    @Test
    public void frontendEndReportsTheFlowsOriginalTransactionIdAndRestoresItAfter() {
        InvocationData started = startFrontend("orders", "http", "/api/orders");
        AsyncComponentInvocation frontend = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(started);
        String original = frontend.transactionId;
        // as FlowStartTracer leaves it for a request that came with a TxnTraceId
        AsyncVirtualStack.getInstance(agent).decorateComponentWithParam(started, "txnIdForMuleFrontend", original, FRONTEND);
        frontend.transactionId = "caller-txn";

        String printed = output(() -> endFrontend(started, parameters()));

        // The trailing comma makes the check match the whole id rather than a prefix of a longer
        // one.
        assertTrue(printed, printed.contains("transactionId=" + original + ","));
        // After printing, the frontend must again carry the caller's id.
        assertEquals("caller-txn", frontend.transactionId);
    }

    @Test
    public void formatterFillsFlowNameAndUrl() {
        MuleHttpRequestNameFormatter formatter = new MuleHttpRequestNameFormatter(agent);
        String name = "Frontends|Apps|{flowName}|URLs|{URL}";
        // The formatter fills {flowName} from the flow data and {URL} from the request path,
        // turning the colon into an underscore: "/api/v1:run" becomes "/api/v1_run".
        assertEquals("Frontends|Apps|orders|URLs|/api/v1_run",
                formatter.INameFormatter_format(name, startFrontend("orders", "http", "/api/v1:run")));

        InvocationData withoutGrizzlyRequest = new InvocationData(null);
        // This invocation has no request object and no flow data, only the stored request
        // parameters. {flowName} therefore stays unfilled, while {URL} still comes from the stored
        // path: "/p:q" becomes "/p_q".
        withoutGrizzlyRequest.put(MuleRequestParamNames.REQUEST_PARAMETERS.getValue(),
                Collections.singletonMap(MuleRequestParamNames.REQUEST_PATH.getValue(), "/p:q"));
        assertEquals("Frontends|Apps|{flowName}|URLs|/p_q", formatter.INameFormatter_format(name, withoutGrizzlyRequest));
    }
}
