// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncTransactionContext.AsyncComponentInvocation;
import com.wily.introscope.agent.trace.InvocationData;

/** The transaction cache, read and written through the current thread's transaction. */
public class AsyncVirtualStack {
    private static final AsyncVirtualStack INSTANCE = new AsyncVirtualStack();

    public static AsyncVirtualStack getInstance(IAgent agent) {
        return INSTANCE;
    }

    public static AsyncComponentInvocation getAsyncFrontendInfoFromTransactionCache(InvocationData data) {
        AsyncTransactionContext transaction = AsyncTransactionContext.current();
        return transaction == null ? null : transaction.frontendInfo;
    }

    public AsyncComponentInvocation getAsyncBackendInfoFromTransactionCache(InvocationData data) {
        AsyncTransactionContext transaction = AsyncTransactionContext.current();
        return transaction == null ? null : transaction.backendInfo;
    }

    public void putAsyncFrontendInfoToTransactionCache(InvocationData data, AsyncComponentInvocation frontendInfo) {
        AsyncTransactionContext transaction = AsyncTransactionContext.current();
        if (transaction != null) {
            transaction.frontendInfo = frontendInfo;
        }
    }

    public void decorateComponentWithParam(InvocationData data, String key, String value, String label) {
        AsyncTransactionContext transaction = AsyncTransactionContext.current();
        if (transaction != null) {
            transaction.decorations(label).put(key, value);
        }
    }

    public String getComponentDecoratedWithParam(InvocationData data, String key, String label) {
        AsyncTransactionContext transaction = AsyncTransactionContext.current();
        return transaction == null ? null : transaction.decorations(label).get(key);
    }
}
