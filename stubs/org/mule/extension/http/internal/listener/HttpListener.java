// Stand-in for the Mule 4 runtime: only what the extension reads from it, for trying the extension without Mule; nothing more.
package org.mule.extension.http.internal.listener;

import org.mule.runtime.http.api.domain.request.HttpRequestContext;
import org.mule.runtime.http.api.server.async.HttpResponseReadyCallback;
import org.mule.runtime.module.extension.internal.runtime.source.DefaultSourceCallback;

/** The HTTP listener message source. */
public class HttpListener {

    /** The handler the listener registers for its path; it captures the flow's source callback. */
    public Object getRequestHandler(final DefaultSourceCallback sourceCallback) {
        return new Object() {
            public void handleRequest(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback) {
            }

            public String toString() {
                return "request handler of " + sourceCallback.getSourceLocation().getRootContainerName();
            }
        };
    }
}
