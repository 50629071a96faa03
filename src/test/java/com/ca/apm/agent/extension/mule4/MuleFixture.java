/*
 * Builds the agent, tracer parameters and Mule call data that the tests hand to the tracers, in
 * the same shapes the example runs. The agent and parameter builders take flat name-value pairs.
 * The handleRequest and flowProcess builders wrap Mule objects located in a named flow or policy,
 * and output captures what an action prints.
 */
package com.ca.apm.agent.extension.mule4;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.StandInAgent;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.properties.AttributeListing;
import com.wily.util.properties.IndexedProperties;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.mule.extension.http.internal.listener.HttpListener;
import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.core.privileged.execution.MessageProcessContext;
import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;
import org.mule.runtime.module.extension.internal.runtime.source.DefaultSourceCallback;
import org.mule.runtime.module.extension.internal.runtime.source.DefaultSourceCallbackContext;
import org.mule.runtime.module.extension.internal.runtime.source.DefaultSourceCompletionHandler;
import org.mule.runtime.module.extension.internal.runtime.source.ExtensionsFlowProcessingTemplate;
import org.mule.service.http.impl.service.domain.message.request.GrizzlyHttpRequestAdapter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The Mule calls and the agent the tests drive the tracers with. */
public final class MuleFixture {

    private MuleFixture() {
    }

    /**
     * Takes alternating names and values: agent("a", "1", "b", "2") sets a=1 and b=2; an odd count
     * throws ArrayIndexOutOfBoundsException on the missing value.
     */
    public static IAgent agent(String... properties) {
        IndexedProperties indexedProperties = new IndexedProperties();
        for (int i = 0; i < properties.length; i += 2) {
            indexedProperties.setProperty(properties[i], properties[i + 1]);
        }
        return new StandInAgent(indexedProperties);
    }

    /**
     * The same pairing as agent, put into tracer parameters.
     */
    public static AttributeListing parameters(String... entries) {
        AttributeListing parameters = new AttributeListing();
        for (int i = 0; i < entries.length; i += 2) {
            parameters.put(entries[i], entries[i + 1]);
        }
        return parameters;
    }

    /** A GET request packet for the URI (path and query) with the given header names and values. */
    public static HttpRequestPacket request(String uri, String... headers) {
        // Splits at the first '?' only: "/api/orders?id=7" gives path "/api/orders" and query
        // "id=7"; with no '?' the query is null.
        String[] pathAndQuery = uri.split("\\?", 2);
        HttpRequestPacket.Builder builder = HttpRequestPacket.builder().method("GET").uri(pathAndQuery[0])
                .query(pathAndQuery.length > 1 ? pathAndQuery[1] : null).protocol("HTTP/1.1");
        for (int i = 0; i < headers.length; i += 2) {
            builder.header(headers[i], headers[i + 1]);
        }
        return builder.build();
    }

    /**
     * The namespace decides how MuleExtractData reads the container: "http-policy" makes it a
     * policy name, anything else a flow name.
     */
    private static ComponentLocation location(String container, String namespace) {
        return new ComponentLocation(container, new TypedComponentIdentifier(new ComponentIdentifier(namespace, "listener")));
    }

    /** The listener's handleRequest(requestContext, responseCallback), for a listener in that flow or policy. */
    public static InvocationData handleRequest(String container, String namespace, HttpRequestPacket packet) {
        // The handler captures a source callback whose location is the given container, and it is
        // the only place that location is kept.
        Object handler = new HttpListener().getRequestHandler(new DefaultSourceCallback(location(container, namespace)));
        // The handler is also the response callback's target, matching what the example passes at
        // response time.
        return new InvocationData(handler, new HttpRequestContext(new GrizzlyHttpRequestAdapter(packet)),
                new HttpResponseReadyCallback(handler));
    }

    public static ExtensionsFlowProcessingTemplate template() {
        // A new template for each flow call, so variables written on one call's context are not
        // seen by another.
        return new ExtensionsFlowProcessingTemplate(new DefaultSourceCompletionHandler(new DefaultSourceCallbackContext()));
    }

    /** The flow's process(template, messageProcessContext) call, as FlowStartTracer sees it. */
    public static InvocationData flowProcess(Object template, String flowName) {
        // Namespace "http" makes the name a flow; the target is null, as in the example.
        return new InvocationData(null, template, new MessageProcessContext(new AbstractComponent(location(flowName, "http"))));
    }

    public static String decoration(String key, String label) {
        // Asks the agent's async virtual stack how it decorates a component with the given key and
        // label.
        return AsyncVirtualStack.getInstance(null).getComponentDecoratedWithParam(null, key, label);
    }

    /** What the action prints to standard out. */
    public static String output(Runnable action) {
        PrintStream standardOut = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so every println reaches the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
        } finally {
            // Restored in finally, so a failing action does not leave standard out captured for
            // later tests.
            System.setOut(standardOut);
        }
        // Decoded with the platform's default charset.
        return printed.toString();
    }
}
