// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.transactiontrace;

import com.wily.introscope.agent.async.AsyncTransactionContext;

public class CorrelationId {

    /** The correlation id of the current thread's transaction, or null outside one. */
    public String getOutgoingCorrelationIdStrippedForHeader() {
        AsyncTransactionContext transaction = AsyncTransactionContext.current();
        return transaction == null ? null : transaction.getCorrelationID();
    }
}
