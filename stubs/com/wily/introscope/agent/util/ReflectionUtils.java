// Stand-in for the APM agent's API, for building and trying the extension without the agent; nothing more.
package com.wily.introscope.agent.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /** The value of the named field, declared on the class or one of its superclasses. */
    public static Object getFieldValueOfObject(Class<?> type, Object object, String fieldName)
            throws ReflectionLookupException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new ReflectionLookupException(e.toString());
            }
        }
        throw new ReflectionLookupException("No field " + fieldName + " in " + type.getName());
    }

    /** The public method of that name and parameter types, made callable whatever its class's access. */
    public static Method getMethod(Class<?> type, String methodName, Class<?>... parameterTypes)
            throws ReflectionLookupException {
        try {
            Method method = type.getMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new ReflectionLookupException("No method " + methodName + " in " + type.getName());
        }
    }
}
