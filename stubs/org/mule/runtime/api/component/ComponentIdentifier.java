// Stand-in for the Mule 4 runtime: only what the extension reads from it, for trying the extension without Mule; nothing more.
package org.mule.runtime.api.component;

public class ComponentIdentifier {
    private final String namespace;
    private final String name;

    public ComponentIdentifier(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }
}
