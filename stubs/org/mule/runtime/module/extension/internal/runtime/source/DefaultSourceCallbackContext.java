// Stand-in for the Mule 4 runtime: only what the extension reads from it, for trying the extension without Mule; nothing more.
package org.mule.runtime.module.extension.internal.runtime.source;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** The variables a message source keeps for one message while its flow runs. */
public class DefaultSourceCallbackContext {
    private final Map<String, Object> variables = new ConcurrentHashMap<>();

    public void addVariable(String name, Object value) {
        variables.put(name, value);
    }

    public Optional<Object> getVariable(String name) {
        return Optional.ofNullable(variables.get(name));
    }
}
