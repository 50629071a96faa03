// Stand-in for the Mule 4 runtime: only what the extension reads from it, for trying the extension without Mule; nothing more.
package org.mule.runtime.http.api.server.async;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The callback Mule completes when a request's response is ready. It holds the listener's request
 * handler; __Wily_txnContext is the field the agent adds to the classes it instruments.
 */
public class HttpResponseReadyCallback {
    private final Object val$requestHandler;
    private final AtomicReference<Object> __Wily_txnContext = new AtomicReference<>();

    public HttpResponseReadyCallback(Object requestHandler) {
        this.val$requestHandler = requestHandler;
    }
}
