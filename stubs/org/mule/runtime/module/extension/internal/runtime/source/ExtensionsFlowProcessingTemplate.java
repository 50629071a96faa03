// Stand-in for the Mule 4 runtime: only what the extension reads from it, for trying the extension without Mule; nothing more.
package org.mule.runtime.module.extension.internal.runtime.source;

/** The template through which one message runs its flow. */
public class ExtensionsFlowProcessingTemplate {
    private final DefaultSourceCompletionHandler completionHandler;

    public ExtensionsFlowProcessingTemplate(DefaultSourceCompletionHandler completionHandler) {
        this.completionHandler = completionHandler;
    }
}
