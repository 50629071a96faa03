// Stand-in for the Mule 4 runtime: only what the extension reads from it, for trying the extension without Mule; nothing more.
package org.mule.runtime.http.api.domain.request;

import org.mule.service.http.impl.service.domain.message.request.GrizzlyHttpRequestAdapter;

public class HttpRequestContext {
    private final GrizzlyHttpRequestAdapter request;

    public HttpRequestContext(GrizzlyHttpRequestAdapter request) {
        this.request = request;
    }

    public GrizzlyHttpRequestAdapter getRequest() {
        return request;
    }
}
