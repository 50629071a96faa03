/*
 * Builds one-line diagnostic messages about asynchronous Mule HTTP tracing and sends them at info
 * level to the module feedback channel, gated by three boolean switches read from agent
 * properties. One shared instance holds the switches and the virtual stack. The read...FromConfig
 * methods and setAsyncStack must run first: until then every switch is false, and the backend
 * methods have no stack to query. Each log method checks its switch, then starts a tagged message
 * with the current thread name. It then appends the absolute hash of the traced object, in some
 * methods the async transaction context found on that object by reflection, and then the frontend
 * and/or backend component details cached for the invocation.
 */
package com.ca.apm.agent.extension.mule4.mule;

import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.async.AsyncTransactionContext.AsyncComponentInvocation;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.IndexedProperties;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class MuleDebugLog {

    /**
     * Property keys read by the three read...FromConfig methods; each switch defaults to false
     * when its key is absent.
     */
    public static final String ASYNC_FRONTEND_DEBUG_LOG = "mule.async.frontend.debug.log";
    public static final String ASYNC_FLOW_DEBUG_LOG = "mule.async.flow.debug.log";
    public static final String ASYNC_BACKEND_DEBUG_LOG = "mule.async.backend.debug.log";

    /**
     * Eagerly created single instance; the constructor is private, so every caller shares these
     * switches and the stack.
     */
    private static final MuleDebugLog INSTANCE = new MuleDebugLog();


    /**
     * The log methods read their switches through this accessor, so they always consult the shared
     * instance.
     */
    public static MuleDebugLog getInstance() {
        return INSTANCE;
    }


    /**
     * Each switch stays false until its read method runs. Frontend gates the start, end and
     * correlation messages, flow gates flow start and end, and back gates backend start and end.
     */
    private boolean asyncFrontendDebugLog = false;
    private boolean asyncFlowDebugLog = false;
    private boolean asyncBackDebugLog = false;

    /**
     * Used only by the backend methods, which call an instance method on it to find backend
     * component info; assigned through setAsyncStack.
     */
    private AsyncVirtualStack asyncStack;

    private AtomicInteger counterStart = new AtomicInteger(0);
    private AtomicInteger counterEnd = new AtomicInteger(0);

    private MuleDebugLog() {
    }


    public boolean isAsyncFrontendDebugLog() {
        return asyncFrontendDebugLog;
    }

    /**
     * Overwrites the switch on each call, so rereading properties changes the behaviour of later
     * log calls.
     */
    public void readAsyncFrontendDebugLogFromConfig(IndexedProperties props){
        this.asyncFrontendDebugLog = props.getBooleanProperty(ASYNC_FRONTEND_DEBUG_LOG, false);
    };

    public boolean isAsyncFlowDebugLog() {
        return asyncFlowDebugLog;
    }

    public void readAsyncFlowDebugLogFromConfig(IndexedProperties props){
        this.asyncFlowDebugLog = props.getBooleanProperty(ASYNC_FLOW_DEBUG_LOG, false);
    };

    public boolean isAsyncBackDebugLog() {
        return asyncBackDebugLog;
    }

    public void readAsyncBackDebugLogFromConfig(IndexedProperties props){
        this.asyncBackDebugLog = props.getBooleanProperty(ASYNC_BACKEND_DEBUG_LOG, false);
    };


    public AsyncVirtualStack getAsyncStack() {
        return asyncStack;
    }

    public void setAsyncStack(AsyncVirtualStack asyncStack) {
        this.asyncStack = asyncStack;
    }


    /**
     * Appends the async transaction context held in a field named __Wily_txnContext, if the
     * object's runtime class declares one. getDeclaredField looks only at that exact class, not
     * its superclasses, so an inherited field is not found and nothing is appended.
     * NoSuchFieldException and IllegalAccessException are caught and ignored with the same result.
     */
    public void logAsyncContextInfo(Object object, StringBuilder log) {
        try {
            Field wily_txnContext = object.getClass().getDeclaredField("__Wily_txnContext");
            if (wily_txnContext != null) {
                // The field need not be public, so access checks are lifted before it is read.
                wily_txnContext.setAccessible(true);
                AtomicReference refObj = (AtomicReference) wily_txnContext.get(object);


                // Both the reference and the context it holds are checked, so an object not yet
                // bound to a transaction adds nothing to the message.
                if (refObj != null) {
                    AsyncTransactionContext asyncTransactionContext = (AsyncTransactionContext) refObj.get();

                    if (asyncTransactionContext != null) {
                        // Printed as an absolute value, the same form the log methods use for
                        // object hashes, so entries can be matched across messages.
                        log.append(", AsyncTransactionContext Hash=").append(Math.abs(asyncTransactionContext.hashCode()));
                        log.append(", AsyncTransactionContext CorrelationID=").append(asyncTransactionContext.getCorrelationData().getCorrelationID());
                        log.append(", AsyncTransactionContext componentId=").append(asyncTransactionContext.getFrontendInfo().componentId);
                    }
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
        }
    }

    /**
     * Logs the end of a frontend call. The traced object is the invocation target, whose async
     * context is appended after its hash, followed by the frontend component cached for this
     * invocation, e.g. " #### MuleHttpRequestAsyncTracer - FrontendEnd  Thread Name=worker-1, End
     * Hash=42, componentId=...".
     */
    public void asyncFrontendEndLogMessage(InvocationData invocationData, IModuleFeedbackChannel moduleFeedback) {

        // Checked first so that, when disabled, no cache lookup or string building is done.
        if (!getInstance().isAsyncFrontendDebugLog()) {
            return;
        }

        // Static lookup keyed on the invocation; when it yields null the four component fields are
        // left out of the message.
        AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);

        StringBuilder log = new StringBuilder(" #### MuleHttpRequestAsyncTracer - FrontendEnd ");
        log.append(" Thread Name=").append(Thread.currentThread().getName());

        // A null target skips both the hash and the context lookup, leaving only the thread and
        // component fields.
        Object object = invocationData.getInvocationObject();
        if (object != null) {
            log.append(", End Hash=").append(Math.abs(object.hashCode()));
            getInstance().logAsyncContextInfo(object, log);
        }

        if (frontendInfo != null) {
            log.append(", componentId=").append(frontendInfo.componentId);
            log.append(", correlationGuid=").append(frontendInfo.correlationGuid);
            log.append(", transactionId=").append(frontendInfo.transactionId);
            log.append(", componentName=").append(frontendInfo.componentName);
        }
        // Sent at info level, so the message appears whenever the switch is on, regardless of the
        // channel's trace setting.
        moduleFeedback.info(Mule4GatewayConstants.MODULE, log.toString());
    }

    /**
     * Logs the start of a frontend call. The traced object is the second invocation parameter
     * (index 1) rather than the target, and unlike the end message no async context is looked up
     * on it.
     */
    public void asyncFrontendStartLogMessage(InvocationData invocationData, IModuleFeedbackChannel moduleFeedback) {

        if (!getInstance().isAsyncFrontendDebugLog()) {
            return;
        }

        AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);

        StringBuilder log = new StringBuilder(" #### MuleHttpRequestAsyncTracer - FrontendStart ");
        log.append(" Thread Name=").append(Thread.currentThread().getName());

        Object object = invocationData.getInvocationParameterAsObject(1);
        if (object != null) {
            log.append(", Start Hash=").append(Math.abs(object.hashCode()));
        }

        if (frontendInfo != null) {
            log.append(", componentId=").append(frontendInfo.componentId);
            log.append(", correlationGuid=").append(frontendInfo.correlationGuid);
            log.append(", transactionId=").append(frontendInfo.transactionId);
            log.append(", componentName=").append(frontendInfo.componentName);
        }
        moduleFeedback.info(Mule4GatewayConstants.MODULE, log.toString());
    }

    /**
     * Logs a flow start from the first invocation parameter (index 0) and its async context. The
     * frontend lookup comes after the object part, so the message reads thread, hash, context,
     * then component.
     */
    public void asyncFlowStartLogMessage(InvocationData invocationData, IModuleFeedbackChannel moduleFeedback) {

        if (!getInstance().isAsyncFlowDebugLog()) {
            return;
        }

        StringBuilder log = new StringBuilder(" #### MuleHttpRequestAsyncTracer - FlowStart ");
        log.append(" Thread Name=").append(Thread.currentThread().getName());

        Object object = invocationData.getInvocationParameterAsObject(0);
        if (object != null) {
            log.append(", Start Hash=").append(Math.abs(object.hashCode()));
            getInstance().logAsyncContextInfo(object, log);
        }

        AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);

        if (frontendInfo != null) {
            log.append(", componentId=").append(frontendInfo.componentId);
            log.append(", correlationGuid=").append(frontendInfo.correlationGuid);
            log.append(", transactionId=").append(frontendInfo.transactionId);
            log.append(", componentName=").append(frontendInfo.componentName);
        }
        moduleFeedback.info(Mule4GatewayConstants.MODULE, log.toString());

    }

    /**
     * Logs a flow end by hashing the invocation target and adding only the cached frontend
     * component, with no async context.
     */
    public void asyncFlowEndLogMessage(InvocationData invocationData, IModuleFeedbackChannel moduleFeedback) {

        if (!getInstance().isAsyncFlowDebugLog()) {
            return;
        }

        StringBuilder log = new StringBuilder(" #### MuleHttpRequestAsyncTracer - FlowEnd ");
        log.append(" Thread Name=").append(Thread.currentThread().getName());

        Object object = invocationData.getInvocationObject();
        if (object != null) {
            log.append(", Start Hash=").append(Math.abs(object.hashCode()));
        }

        AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);

        if (frontendInfo != null) {
            log.append(", componentId=").append(frontendInfo.componentId);
            log.append(", correlationGuid=").append(frontendInfo.correlationGuid);
            log.append(", transactionId=").append(frontendInfo.transactionId);
            log.append(", componentName=").append(frontendInfo.componentName);
        }
        moduleFeedback.info(Mule4GatewayConstants.MODULE, log.toString());
    }

    /**
     * Logs a correlation point under the frontend switch. It records only the hash and async
     * context of the second invocation parameter, with no cached component info.
     */
    public void asyncFrontendCorrelationLogMessage(InvocationData invocationData, IModuleFeedbackChannel moduleFeedback) {

        if (!getInstance().isAsyncFrontendDebugLog()) {
            return;
        }

        StringBuilder log = new StringBuilder(" #### MuleHttpRequestAsyncTracer - Correlation ");
        log.append(" Thread Name=").append(Thread.currentThread().getName());

        Object object = invocationData.getInvocationParameterAsObject(1);
        if (object != null) {
            log.append(", Cor Hash=").append(Math.abs(object.hashCode()));
            getInstance().logAsyncContextInfo(object, log);
        }

        moduleFeedback.info(Mule4GatewayConstants.MODULE, log.toString());
    }

    /**
     * Logs a backend start by hashing the second invocation parameter. It then prints the backend
     * component from the shared stack, followed by the frontend component with a "Frontend" prefix
     * so the two sets of identifiers can be told apart.
     */
    public void asyncBackendStartLogMessage(InvocationData invocationData, IModuleFeedbackChannel moduleFeedback) {

        if (!getInstance().isAsyncBackDebugLog()) {
            return;
        }


        AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);

        StringBuilder log = new StringBuilder(" #### MuleHttpRequestAsyncTracer - BackendStart ");
        log.append(" Thread Name=").append(Thread.currentThread().getName());

        Object object = invocationData.getInvocationParameterAsObject(1);
        if (object != null) {
            log.append(", Start Hash=").append(Math.abs(object.hashCode()));
        }

        // Relies on setAsyncStack having run, since this dereferences the shared stack whenever
        // the backend switch is on.
        AsyncComponentInvocation backendInfo = asyncStack.getAsyncBackendInfoFromTransactionCache(invocationData);

        if (backendInfo != null) {
            log.append(", componentId=").append(backendInfo.componentId);
            log.append(", correlationGuid=").append(backendInfo.correlationGuid);
            log.append(", transactionId=").append(backendInfo.transactionId);
            log.append(", componentName=").append(backendInfo.componentName);
        }


        if (frontendInfo != null) {
            log.append(", Frontend componentId=").append(frontendInfo.componentId);
            log.append(", Frontend correlationGuid=").append(frontendInfo.correlationGuid);
            log.append(", Frontend transactionId=").append(frontendInfo.transactionId);
            log.append(", Frontend componentName=").append(frontendInfo.componentName);
        }


        moduleFeedback.info(Mule4GatewayConstants.MODULE, log.toString());
    }

    /**
     * Logs a backend end in the same layout as the start message, but keyed on the invocation
     * target, whose async context is appended after its hash.
     */
    public void asyncBackendEndLogMessage(InvocationData invocationData, IModuleFeedbackChannel moduleFeedback) {

        if (!getInstance().isAsyncBackDebugLog()) {
            return;
        }

        AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);

        StringBuilder log = new StringBuilder(" #### MuleHttpRequestAsyncTracer - BackendEnd ");
        log.append(" Thread Name=").append(Thread.currentThread().getName());

        Object object = invocationData.getInvocationObject();


        if (object != null) {
            log.append(", End Hash=").append(Math.abs(object.hashCode()));
            getInstance().logAsyncContextInfo(object, log);
        }

        AsyncComponentInvocation backendInfo = asyncStack.getAsyncBackendInfoFromTransactionCache(invocationData);

        if (backendInfo != null) {
            log.append(", componentId=").append(backendInfo.componentId);
            log.append(", correlationGuid=").append(backendInfo.correlationGuid);
            log.append(", transactionId=").append(backendInfo.transactionId);
            log.append(", componentName=").append(backendInfo.componentName);
        }

        if (frontendInfo != null) {
            log.append(", Frontend componentId=").append(frontendInfo.componentId);
            log.append(", Frontend correlationGuid=").append(frontendInfo.correlationGuid);
            log.append(", Frontend transactionId=").append(frontendInfo.transactionId);
            log.append(", Frontend componentName=").append(frontendInfo.componentName);
        }


        moduleFeedback.info(Mule4GatewayConstants.MODULE, log.toString());
    }
}
