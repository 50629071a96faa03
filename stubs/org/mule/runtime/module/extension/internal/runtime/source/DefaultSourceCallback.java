// Stand-in for the Mule 4 runtime: only what the extension reads from it, for trying the extension without Mule; nothing more.
package org.mule.runtime.module.extension.internal.runtime.source;

import org.mule.runtime.api.component.location.ComponentLocation;

public class DefaultSourceCallback {
    private final ComponentLocation sourceLocation;

    public DefaultSourceCallback(ComponentLocation sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    public ComponentLocation getSourceLocation() {
        return sourceLocation;
    }
}
