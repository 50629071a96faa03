// Stand-in for the Mule 4 runtime: only what the extension reads from it, for trying the extension without Mule; nothing more.
package org.mule.runtime.api.component;

import org.mule.runtime.api.component.location.ComponentLocation;

/** A located component, such as a message source or an operation. */
public class AbstractComponent {
    private final ComponentLocation location;

    public AbstractComponent(ComponentLocation location) {
        this.location = location;
    }

    public ComponentLocation getLocation() {
        return location;
    }
}
