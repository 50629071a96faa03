// Stand-in for the Mule 4 runtime: only what the extension reads from it, for trying the extension without Mule; nothing more.
package org.mule.runtime.api.component;

public class TypedComponentIdentifier {
    private final ComponentIdentifier identifier;

    public TypedComponentIdentifier(ComponentIdentifier identifier) {
        this.identifier = identifier;
    }

    public ComponentIdentifier getIdentifier() {
        return identifier;
    }
}
