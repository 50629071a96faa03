// Stand-in for the Mule 4 runtime: only what the extension reads from it, for trying the extension without Mule; nothing more.
package org.mule.service.http.impl.service.domain.message.request;

import org.glassfish.grizzly.http.HttpRequestPacket;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/** Mule's view of an incoming request, read from the Grizzly request packet. */
public class GrizzlyHttpRequestAdapter {
    private final HttpRequestPacket requestPacket;

    public GrizzlyHttpRequestAdapter(HttpRequestPacket requestPacket) {
        this.requestPacket = requestPacket;
    }

    public String getPath() {
        return requestPacket.getRequestURI();
    }

    public URI getUri() {
        String query = requestPacket.getQueryString();
        return URI.create(requestPacket.getRequestURI() + (query == null ? "" : "?" + query));
    }

    /** The header names, in lower case. */
    public Collection<String> getHeaderNames() {
        Collection<String> names = new ArrayList<>();
        for (String name : requestPacket.getHeaders().names()) {
            names.add(name.toLowerCase(Locale.ENGLISH));
        }
        return names;
    }

    public String getHeaderValue(String name) {
        return requestPacket.getHeader(name);
    }
}
