// Stand-in for the Mule 4 runtime: only what the extension reads from it, for trying the extension without Mule; nothing more.
package org.mule.runtime.core.privileged.execution;

import org.mule.runtime.api.component.AbstractComponent;

public class MessageProcessContext {
    private final AbstractComponent messageSource;

    public MessageProcessContext(AbstractComponent messageSource) {
        this.messageSource = messageSource;
    }

    public AbstractComponent getMessageSource() {
        return messageSource;
    }
}
