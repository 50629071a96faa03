/*
 * Drives the Mule HTTP backend tracers and the thread correlation tracers through whole requests,
 * checking what they add to requests, components and the log. The backend tracers find the
 * transaction that is current on the thread, so each test first begins a frontend with
 * startFrontend. The tests also cover carrying that transaction to another thread through the
 * handler object in parameter 1. They check the debug-log switches across all seven tracers in
 * request order. They check that a Mule version of 3 shuts off each gated tracer.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.esb.tracer.FlowEndTracer;
import com.ca.apm.agent.extension.mule4.esb.tracer.FlowStartTracer;
import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncTransactionContext.AsyncComponentInvocation;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import org.junit.Test;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.impl.service.client.async.ResponseAsyncHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static com.ca.apm.agent.extension.mule4.MuleFixture.*;
import static org.junit.Assert.*;

public class MuleHttpBackendAndCorrelationTest {

    private static final ProbeIdentification PROBE = new ProbeIdentification();

    /**
     * Begins a frontend transaction on the calling thread for a GET-less plain request to
     * /api/orders and returns the invocation. Its parameter 1 is the object later tracers use to
     * hand the transaction on.
     */
    private static InvocationData startFrontend(IAgent agent) {
        InvocationData data = handleRequest("orders", "http", request("/api/orders"));
        new MuleHttpRequestAsyncFrontendStartTracer(agent, parameters(), PROBE, null).ITracer_startTrace(0, data);
        return data;
    }

    /**
     * Copies the request's headers into a plain map so one header can be looked up by its exact
     * key.
     */
    private static Map<String, List<String>> headers(Request request) {
        Map<String, List<String>> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> header : request.getHeaders()) {
            headers.put(header.getKey(), header.getValue());
        }
        return headers;
    }

    @Test
    public void backendStartSendsTheFrontendTransactionIdAndNamesTheBackendAfterTheMethod() {
        IAgent agent = agent();
        String transactionId = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(startFrontend(agent)).transactionId;
        MuleHttpAsyncBackendStartTracer tracer = new MuleHttpAsyncBackendStartTracer(agent, parameters(), PROBE, null);
        Request request = new RequestBuilder("POST").setUrl("http://localhost:8081/api/stock").build();
        // The arguments are a null invocation object, then the outgoing request and the response
        // handler as parameters.
        InvocationData data = new InvocationData(null, request, new ResponseAsyncHandler());

        tracer.ITracer_startTrace(0, data);

        // The outgoing request must carry the id of the frontend that is current on this thread.
        assertEquals(Arrays.asList(transactionId), headers(request).get("corid"));
        assertEquals("Backends|HTTP|POST", AsyncVirtualStack.getInstance(agent).getAsyncBackendInfoFromTransactionCache(data).componentName);

        InvocationData withoutRequest = new InvocationData(null);
        // With no request at all, the tracer must still open a backend component rather than skip
        // it.
        tracer.ITracer_startTrace(0, withoutRequest);
        assertNotNull(AsyncVirtualStack.getInstance(agent).getAsyncBackendInfoFromTransactionCache(withoutRequest));
    }

    @Test
    public void backendEndTakesTheStatusFromTheResolver() {
        IAgent agent = agent();
        startFrontend(agent);
        Request request = new RequestBuilder("GET").setUrl("http://localhost:8081/api/stock").build();
        // The start must run first, because the end only records status when a backend component
        // is open.
        new MuleHttpAsyncBackendStartTracer(agent, parameters(), PROBE, null).ITracer_startTrace(0, new InvocationData(null, request));

        // The end gets the handler and a 503 response as parameters. Status code and message must
        // come from that response, rendered as strings.
        new MuleHttpAsyncBackendEndTracer(agent, parameters(), PROBE, null).ITracer_finishTrace(0,
                new InvocationData(new ResponseAsyncHandler(), new HttpResponse(503, "Service Unavailable")));

        assertEquals("503", decoration("Status Code", "Backend component"));
        assertEquals("Service Unavailable", decoration("Status Message", "Backend component"));
    }

    @Test
    public void theResponseCallbackCarriesTheTransactionToTheResponseThread() throws InterruptedException {
        IAgent agent = agent();
        InvocationData handleRequest = startFrontend(agent);
        // This stores the current transaction in the object held in handleRequest's parameter 1.
        new MuleAsyncFrontendCorrelationTracer(agent, parameters(), PROBE, null).ITracer_startTrace(0, handleRequest);
        AsyncComponentInvocation frontend = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(handleRequest);

        AtomicReference<AsyncComponentInvocation> seen = new AtomicReference<>();
        Thread responder = new Thread(() -> {
            // The new thread starts with no transaction of its own. It passes the same parameter-1
            // object as the invocation object, which is where the thread-fragment tracer looks for
            // the handed-on transaction.
            InvocationData responseReady = new InvocationData(handleRequest.getInvocationParameterAsObject(1));
            new MuleAsyncThreadFragmentCorrelationTracer(agent, parameters(), PROBE, null).ITracer_startTrace(0, responseReady);
            seen.set(AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(responseReady));
        });
        responder.start();
        // Joining before the assertion ensures the responder has finished and its write to seen is
        // visible here.
        responder.join();

        // The assertion checks for the same instance, not merely an equal component, so the
        // response thread continues the original transaction.
        assertSame(frontend, seen.get());
    }

    /** Runs one request through every tracer, with the debug switches set as given. */
    private static String runRequest(String debugLog) {
        // The same value goes to the frontend, flow and backend debug switches, so one call turns
        // all seven tracers' lines on or off together.
        IAgent agent = agent("mule.async.frontend.debug.log", debugLog, "mule.async.flow.debug.log", debugLog,
                "mule.async.backend.debug.log", debugLog);
        List<ASingleInstanceTracerFactory> tracers = Arrays.asList(
                new MuleHttpRequestAsyncFrontendStartTracer(agent, parameters(), PROBE, null),
                new MuleAsyncFrontendCorrelationTracer(agent, parameters(), PROBE, null),
                new FlowStartTracer(agent, parameters(), PROBE, null),
                new MuleHttpAsyncBackendStartTracer(agent, parameters(), PROBE, null),
                new MuleHttpAsyncBackendEndTracer(agent, parameters(), PROBE, null),
                new FlowEndTracer(agent, parameters(), PROBE, null),
                new MuleHttpRequestAsyncFrontendEndTracer(agent, parameters(), PROBE, null));
        InvocationData handleRequest = handleRequest("orders", "http", request("/api/orders"));
        Object template = template();
        Object handler = new ResponseAsyncHandler();
        // These calls line up by index with the tracers above. The first two go to the frontend
        // start and the correlation tracer. Then come the flow start on the template, the backend
        // request and its 200 response through one shared handler, and the flow end on the same
        // template. Last is the frontend end on parameter 1.
        List<InvocationData> calls = Arrays.asList(handleRequest, handleRequest, flowProcess(template, "orders"),
                new InvocationData(null, new RequestBuilder("GET").setUrl("http://localhost/").build(), handler),
                new InvocationData(handler, new HttpResponse(200, "OK")), new InvocationData(template),
                new InvocationData(handleRequest.getInvocationParameterAsObject(1), new HttpResponse(200, "OK")));
        // Each tracer gets a start and then a finish on its own call. Everything printed meanwhile
        // is captured and returned.
        return output(() -> {
            for (int i = 0; i < tracers.size(); i++) {
                tracers.get(i).ITracer_startTrace(0, calls.get(i));
                tracers.get(i).ITracer_finishTrace(0, calls.get(i));
            }
        });
    }

    @Test
    public void debugLogSwitchesTurnTheTracersLinesOnAndOff() {
        String printed = runRequest("true");
        for (String line : new String[] {"FrontendStart", "Correlation", "FlowStart", "BackendStart", "BackendEnd",
                "FlowEnd", "FrontendEnd"}) {
            assertTrue(line, printed.contains("#### MuleHttpRequestAsyncTracer - " + line + " "));
        }
        // (?s) lets .* span line breaks. The correlation line must print the context hash as
        // decimal digits and a correlation id of 36 hex digits and hyphens, the textual UUID form.
        assertTrue(printed, printed.matches("(?s).*Correlation .*AsyncTransactionContext Hash=\\d+, "
                + "AsyncTransactionContext CorrelationID=[-0-9a-f]{36}.*"));

        // With the switches off, no tracer line may appear, since each starts with "####".
        assertFalse(runRequest("false").contains("####"));
    }

    @Test
    public void muleVersionOtherThanFourShutsEveryGatedTracerOff() throws ReflectiveOperationException {
        // The two flow tracers are left out, so only these six are checked for the version gate.
        for (Class<?> tracer : Arrays.asList(MuleHttpRequestAsyncFrontendStartTracer.class,
                MuleHttpRequestAsyncFrontendEndTracer.class, MuleHttpAsyncBackendStartTracer.class,
                MuleHttpAsyncBackendEndTracer.class, MuleAsyncFrontendCorrelationTracer.class,
                MuleAsyncThreadFragmentCorrelationTracer.class)) {
            // Three agents are used: one with no version property, one set to "4" and one set to
            // "3".
            for (IAgent agent : Arrays.asList(agent(), agent("introscope.agent.mule.version", "4"),
                    agent("introscope.agent.mule.version", "3"))) {
                // This relies on each listed tracer having its (agent, parameters, probe, object)
                // constructor as its first public one.
                ASingleInstanceTracerFactory built = (ASingleInstanceTracerFactory) tracer.getConstructors()[0]
                        .newInstance(agent, parameters(), PROBE, null);
                boolean version3 = "3".equals(agent.IAgent_getIndexedProperties().getProperty("introscope.agent.mule.version"));
                // A tracer must be shut off exactly when the version is "3". The unset version and
                // "4" both leave it on.
                assertEquals(tracer.getSimpleName(), version3, built.ITracerFactory_isShutoff());
            }
        }
    }
}
