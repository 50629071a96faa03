// Stand-in for the Mule 4 runtime: only what the extension reads from it, for trying the extension without Mule; nothing more.
package org.mule.runtime.api.component.location;

import org.mule.runtime.api.component.TypedComponentIdentifier;

/** Where a component sits: the flow or policy that contains it, and what kind of component it is. */
public class ComponentLocation {
    private final String rootContainerName;
    private final TypedComponentIdentifier componentIdentifier;

    public ComponentLocation(String rootContainerName, TypedComponentIdentifier componentIdentifier) {
        this.rootContainerName = rootContainerName;
        this.componentIdentifier = componentIdentifier;
    }

    public String getRootContainerName() {
        return rootContainerName;
    }

    public TypedComponentIdentifier getComponentIdentifier() {
        return componentIdentifier;
    }
}
