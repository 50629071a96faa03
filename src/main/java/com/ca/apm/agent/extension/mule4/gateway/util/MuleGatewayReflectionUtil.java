package com.ca.apm.agent.extension.mule4.gateway.util;

import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.introscope.agent.util.ReflectionUtils;

import java.util.Arrays;

/**
 * Reads Mule and Grizzly objects by reflection, since the extension is loaded apart from their class
 * loaders. Whatever an object lacks gives null, never an exception into the traced call.
 */
public final class MuleGatewayReflectionUtil {

    private MuleGatewayReflectionUtil() {
    }

    /** The value of the named field of the object, declared on its class or a superclass; null when absent. */
    public static Object getObjectFromField(Object object, String fieldName) {
        if (object == null) {
            return null;
        }
        try {
            // A lookup failure and a field that holds null both give null.
            return ReflectionUtils.getFieldValueOfObject(object.getClass(), object, fieldName);
        } catch (ReflectionLookupException e) {
            return null;
        }
    }

    /** Calls the named public method, whose parameters are all Strings; null when absent or failing. */
    public static Object invokeMethod(Object object, String methodName, String... arguments) {
        if (object == null) {
            return null;
        }
        // Every parameter is typed String, so the argument count picks the overload, e.g.
        // getHeader("x") looks up getHeader(String).
        Class<?>[] parameterTypes = new Class<?>[arguments.length];
        Arrays.fill(parameterTypes, String.class);
        try {
            // The cast passes the Strings as separate arguments, not as one array argument.
            return ReflectionUtils.getMethod(object.getClass(), methodName, parameterTypes).invoke(object, (Object[]) arguments);
        } catch (ReflectionLookupException | ReflectiveOperationException e) {
            return null;
        }
    }
}
