// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.async;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One transaction: its correlation id, frontend and backend components, the decorations of each
 * component by label, and the cross-process values that came in with it. The current one is per thread.
 */
public class AsyncTransactionContext {
    private static final ThreadLocal<AsyncTransactionContext> CURRENT = new ThreadLocal<>();
    private static final AtomicInteger COMPONENT_IDS = new AtomicInteger();

    private final String correlationID = UUID.randomUUID().toString();
    AsyncComponentInvocation frontendInfo;
    AsyncComponentInvocation backendInfo;
    final Map<String, Map<String, String>> decorations = new HashMap<>();
    final Map<String, String> crossProcessValues = new HashMap<>();

    public static AsyncTransactionContext current() {
        return CURRENT.get();
    }

    static void setCurrent(AsyncTransactionContext transaction) {
        CURRENT.set(transaction);
    }

    /** Begins a transaction on this thread, with a new frontend component of that name. */
    static AsyncTransactionContext begin(String frontendName) {
        AsyncTransactionContext transaction = new AsyncTransactionContext();
        transaction.frontendInfo = transaction.newComponent(frontendName, UUID.randomUUID().toString());
        setCurrent(transaction);
        return transaction;
    }

    AsyncComponentInvocation newComponent(String name, String transactionId) {
        AsyncComponentInvocation component = new AsyncComponentInvocation();
        component.componentId = String.valueOf(COMPONENT_IDS.incrementAndGet());
        component.correlationGuid = correlationID;
        component.transactionId = transactionId;
        component.componentName = name;
        return component;
    }

    public AsyncTransactionContext getCorrelationData() {
        return this;
    }

    public String getCorrelationID() {
        return correlationID;
    }

    public AsyncComponentInvocation getFrontendInfo() {
        return frontendInfo;
    }

    /** A value that came in with the transaction from the calling process. */
    public String getStringParamOut(String key) {
        return crossProcessValues.get(key);
    }

    synchronized Map<String, String> decorations(String label) {
        return decorations.computeIfAbsent(label, key -> new HashMap<>());
    }

    /** Prints a component as the agent would report it. */
    void print(String label, AsyncComponentInvocation component) {
        System.out.println(label + " " + component.componentName + ", transactionId=" + component.transactionId
                + ", decorations=" + decorations(label));
    }

    public String toString() {
        return "transaction " + correlationID;
    }

    public static class AsyncComponentInvocation {
        public String componentId;
        public String correlationGuid;
        public String transactionId;
        public String componentName;
    }
}
