// Stand-in for the Mule 4 runtime: only what the extension reads from it, for trying the extension without Mule; nothing more.
package org.mule.service.http.impl.service.client.async;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The handler that completes an outgoing request when its response comes back; __Wily_txnContext is
 * the field the agent adds to the classes it instruments.
 */
public class ResponseAsyncHandler {
    private final AtomicReference<Object> __Wily_txnContext = new AtomicReference<>();
}
