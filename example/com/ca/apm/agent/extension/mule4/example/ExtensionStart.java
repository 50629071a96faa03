/*
 * Runs the extension's tracers by hand through the calls Mule makes for two HTTP requests, then
 * prints the metrics the agent gathered. main builds the agent properties and tracer parameters
 * and creates one set of tracers that both requests share. handle walks one request through
 * listener start, flow start, an optional outgoing HTTP call, flow end, and a response sent from
 * another thread. The value read back from the first request's outgoing headers is set as the
 * CorID header of the second request.
 */
package com.ca.apm.agent.extension.mule4.example;

import com.ca.apm.agent.extension.mule4.esb.tracer.FlowEndTracer;
import com.ca.apm.agent.extension.mule4.esb.tracer.FlowStartTracer;
import com.ca.apm.agent.extension.mule4.nameformatter.MuleHttpRequestNameFormatter;
import com.ca.apm.agent.extension.mule4.tracer.MuleAsyncFrontendCorrelationTracer;
import com.ca.apm.agent.extension.mule4.tracer.MuleAsyncThreadFragmentCorrelationTracer;
import com.ca.apm.agent.extension.mule4.tracer.MuleHttpAsyncBackendEndTracer;
import com.ca.apm.agent.extension.mule4.tracer.MuleHttpAsyncBackendStartTracer;
import com.ca.apm.agent.extension.mule4.tracer.MuleHttpRequestAsyncFrontendEndTracer;
import com.ca.apm.agent.extension.mule4.tracer.MuleHttpRequestAsyncFrontendStartTracer;
import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;
import com.wily.util.properties.IndexedProperties;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.mule.extension.http.internal.listener.HttpListener;
import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.core.privileged.execution.MessageProcessContext;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;
import org.mule.runtime.module.extension.internal.runtime.source.DefaultSourceCallback;
import org.mule.runtime.module.extension.internal.runtime.source.DefaultSourceCallbackContext;
import org.mule.runtime.module.extension.internal.runtime.source.DefaultSourceCompletionHandler;
import org.mule.runtime.module.extension.internal.runtime.source.ExtensionsFlowProcessingTemplate;
import org.mule.service.http.impl.service.client.async.ResponseAsyncHandler;
import org.mule.service.http.impl.service.domain.message.request.GrizzlyHttpRequestAdapter;

import java.util.List;
import java.util.Map;

/**
 * Does the agent's part: loads the extension's tracers into a stand-in agent and calls them as Mule
 * runs two HTTP requests, the first into flow "orders", which calls flow "inventory" over HTTP.
 */
public final class ExtensionStart {

    /**
     * Kept so that main can print the agent's data accumulator factory once both requests have
     * run.
     */
    private final IAgent agent;
    /**
     * Each tracer is built once and reused for both requests; handle calls its start and finish
     * methods in the order Mule would make the traced calls.
     */
    private final ASingleInstanceTracerFactory frontendStart;
    private final ASingleInstanceTracerFactory frontendCorrelation;
    private final ASingleInstanceTracerFactory flowStart;
    private final ASingleInstanceTracerFactory backendStart;
    private final ASingleInstanceTracerFactory backendEnd;
    private final ASingleInstanceTracerFactory flowEnd;
    private final ASingleInstanceTracerFactory threadFragment;
    private final ASingleInstanceTracerFactory frontendEnd;
    private final MuleHttpRequestNameFormatter nameFormatter;

    /**
     * All tracers share one ProbeIdentification and the same parameters; only the two frontend
     * start tracers get an HttpListener as their last argument, the rest get null.
     */
    private ExtensionStart(IAgent agent, AttributeListing parameters) {
        ProbeIdentification probe = new ProbeIdentification();
        Object listener = new HttpListener();
        this.agent = agent;
        frontendStart = new MuleHttpRequestAsyncFrontendStartTracer(agent, parameters, probe, listener);
        frontendCorrelation = new MuleAsyncFrontendCorrelationTracer(agent, parameters, probe, listener);
        flowStart = new FlowStartTracer(agent, parameters, probe, null);
        backendStart = new MuleHttpAsyncBackendStartTracer(agent, parameters, probe, null);
        backendEnd = new MuleHttpAsyncBackendEndTracer(agent, parameters, probe, null);
        flowEnd = new FlowEndTracer(agent, parameters, probe, null);
        threadFragment = new MuleAsyncThreadFragmentCorrelationTracer(agent, parameters, probe, null);
        frontendEnd = new MuleHttpRequestAsyncFrontendEndTracer(agent, parameters, probe, null);
        nameFormatter = new MuleHttpRequestNameFormatter(agent);
    }

    /**
     * Both requests run one after the other on the main thread, so the second starts only after
     * the first one's response thread has been joined.
     */
    public static void main(String[] args) throws InterruptedException {
        IndexedProperties properties = new IndexedProperties();
        properties.setProperty("introscope.agent.mule.version", "4");
        properties.setProperty("mule.async.frontend.debug.log", "true");
        properties.setProperty("mule.async.flow.debug.log", "true");
        properties.setProperty("mule.async.backend.debug.log", "true");
        AttributeListing parameters = new AttributeListing();
        // Names x-user-id as the header to read; the orders request carries it with the value
        // alice.
        parameters.put("userid.header.parameter", "x-user-id");
        parameters.put("add_response_cor_id", "true");
        ExtensionStart mule = new ExtensionStart(new StandInAgent(properties), parameters);

        // The client_id header matches the CLIENT_ID name of MuleRequestParamNames, so the
        // frontend tracers can find it on this request.
        HttpRequestPacket orders = HttpRequestPacket.builder().method("GET").uri("/api/orders").query("id=7")
                .protocol("HTTP/1.1").header("client_id", "shop").header("x-user-id", "alice").build();
        // callsOut is true only here, so only the orders flow makes an outgoing call and returns a
        // header value.
        String corId = mule.handle("orders", orders, true);
        // The value taken from the first flow's outgoing request goes into this request as its
        // CorID header.
        HttpRequestPacket inventory = HttpRequestPacket.builder().method("GET").uri("/api/inventory")
                .protocol("HTTP/1.1").header("CorID", corId).build();
        // With callsOut false, handle returns null, so the result is ignored.
        mule.handle("inventory", inventory, false);

        System.out.println("Metrics:");
        // Prints the factory through its string form, which holds the metrics every tracer
        // recorded.
        System.out.print(mule.agent.IAgent_getDataAccumulatorFactory());
    }

    /**
     * Namespace "http" is not "http-policy", so MuleExtractData reports the root container name as
     * a flow name rather than a policy name.
     */
    private static ComponentLocation location(String flowName) {
        return new ComponentLocation(flowName, new TypedComponentIdentifier(new ComponentIdentifier("http", "listener")));
    }

    /** Runs one request through its flow; returns the CorID header of the outgoing request it makes, if any. */
    private String handle(String flowName, HttpRequestPacket packet, boolean callsOut) throws InterruptedException {
        System.out.println("== " + packet.getMethod() + " " + packet.getRequestURI() + " into flow " + flowName);
        // The handler comes from a new HttpListener around a source callback located in the flow;
        // MuleExtractData can read the location from the handler's captured val$sourceCallback
        // field when the handler has no getLocation.
        Object requestHandler = new HttpListener().getRequestHandler(new DefaultSourceCallback(location(flowName)));
        // This callback object is the response callback of handleRequest and also the target at
        // response time, so the start and end tracers see the same object.
        HttpResponseReadyCallback responseCallback = new HttpResponseReadyCallback(requestHandler);
        InvocationData handleRequest = new InvocationData(requestHandler,
                new HttpRequestContext(new GrizzlyHttpRequestAdapter(packet)), responseCallback);
        // Both tracers get the same invocation data, so whatever the start tracer stores in it,
        // such as the request parameter map, is there for the correlation tracer.
        frontendStart.ITracer_startTrace(0, handleRequest);
        frontendCorrelation.ITracer_startTrace(0, handleRequest);
        // The {flowName} and {URL} placeholders are filled from handleRequest once both start
        // tracers have run.
        System.out.println("Metric name: "
                + nameFormatter.INameFormatter_format("Frontends|Apps|{flowName}|URLs|{URL}", handleRequest));

        // The completion handler holds the context that MuleUtility reaches through the
        // completionHandler and context fields to read and write flow variables.
        ExtensionsFlowProcessingTemplate template = new ExtensionsFlowProcessingTemplate(
                new DefaultSourceCompletionHandler(new DefaultSourceCallbackContext()));
        // This is process(template, messageProcessContext) with no target; the flow name comes
        // from the context's message source.
        InvocationData process = new InvocationData(null, template,
                new MessageProcessContext(new AbstractComponent(location(flowName))));
        flowStart.ITracer_startTrace(0, process);
        // Stays null when the flow makes no outgoing call.
        String corId = null;
        if (callsOut) {
            Request request = new RequestBuilder("GET").setUrl("http://localhost:8081/api/inventory").build();
            ResponseAsyncHandler handler = new ResponseAsyncHandler();
            // The backend start tracer runs before the headers are listed, so any header it adds
            // to the request appears in the loop below.
            backendStart.ITracer_startTrace(0, new InvocationData(null, request, handler));
            for (Map.Entry<String, List<String>> header : request.getHeaders()) {
                System.out.println("Outgoing request header: " + header.getKey() + "=" + header.getValue());
                // Overwritten on each pass, so it ends as the first value of whichever header the
                // loop visits last.
                corId = header.getValue().get(0);
            }
            // The handler used at backend start is the target here, and parameter 0 is the
            // response, so MuleAsyncDataResolver reads status 200 and reason "OK" from it.
            InvocationData completed = new InvocationData(handler, new HttpResponse(200, "OK"));
            backendEnd.ITracer_startTrace(0, completed);
            backendEnd.ITracer_finishTrace(0, completed);
        }
        // Finished only after the outgoing call, so that call falls within the flow's trace.
        flowStart.ITracer_finishTrace(0, process);
        // Gets the same template that flowStart saw, since the flow's start time and path are
        // handed to FlowEndTracer through it.
        flowEnd.ITracer_startTrace(0, new InvocationData(template));

        // Mule sends the response from another thread.
        HttpResponse response = new HttpResponse(200, "OK");
        // The same response object is read after the join to print whatever headers the end
        // tracers set on it.
        InvocationData responseReady = new InvocationData(responseCallback, response);
        // The thread fragment correlation tracer runs before the frontend end tracer on the
        // response thread.
        Thread responder = new Thread(() -> {
            threadFragment.ITracer_startTrace(0, responseReady);
            frontendEnd.ITracer_startTrace(0, responseReady);
            frontendEnd.ITracer_finishTrace(0, responseReady);
        }, "mule-http-response");
        responder.start();
        // join waits for the response tracers, so the headers printed next are complete and the
        // next request starts only afterwards.
        responder.join();
        System.out.println("Response headers: " + response.getHeaders());
        return corId;
    }
}
