// Stand-in for the Mule 4 runtime: only what the extension reads from it, for trying the extension without Mule; nothing more.
package org.mule.runtime.module.extension.internal.runtime.source;

public class DefaultSourceCompletionHandler {
    private final DefaultSourceCallbackContext context;

    public DefaultSourceCompletionHandler(DefaultSourceCallbackContext context) {
        this.context = context;
    }
}
