// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.trace;

import java.util.HashMap;
import java.util.Map;

/** One traced call as the agent hands it to a tracer: the object called, its arguments, and a scratch map. */
public class InvocationData {
    private final Object invocationObject;
    private final Object[] parameters;
    private final Map<String, Object> values = new HashMap<>();
    private long wallClockStartTime;
    private IInvocationDataParameterCallback parameterCallback;

    public InvocationData(Object invocationObject, Object... parameters) {
        this.invocationObject = invocationObject;
        this.parameters = parameters;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object getInvocationObject() {
        return invocationObject;
    }

    /** The argument at that index, or null past the end. */
    public Object getInvocationParameterAsObject(int index) {
        return index < parameters.length ? parameters[index] : null;
    }

    public void storeWallClockStartTime() {
        wallClockStartTime = System.currentTimeMillis();
    }

    public long getWallClockStartTime() {
        return wallClockStartTime;
    }

    public void setParameterCallback(IInvocationDataParameterCallback parameterCallback) {
        this.parameterCallback = parameterCallback;
    }

    public IInvocationDataParameterCallback getParameterCallback() {
        return parameterCallback;
    }
}
