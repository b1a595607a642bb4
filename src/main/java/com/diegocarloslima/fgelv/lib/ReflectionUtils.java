/*
 * Reads and writes fields and calls methods by name through reflection, making private members
 * accessible first. Lookups use getDeclared*, so only members declared on the given class itself
 * are found, not inherited ones. Each helper catches every exception, logs it as a warning, and
 * returns null or does nothing instead of throwing.
 */
package com.diegocarloslima.fgelv.lib;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {

    private static final String TAG = ReflectionUtils.class.getName();

    public static Object getFieldValue(final Class<?> clazz, final String fieldName, final Object object) {
        try {
            final Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);

            return field.get(object);
        } catch (final Exception e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }

        // A null result here does not tell apart a failed lookup from a field whose value really
        // is null.
        return null;
    }

    public static void setFieldValue(final Class<?> clazz, final String fieldName, final Object object, final Object value) {
        try {
            final Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);

            field.set(object, value);
        } catch (final Exception e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The types array must match the declared parameter types exactly. For static methods, pass
     * null as object.
     */
    public static Object invokeMethod(final Class<?> clazz, final String methodName, final Class<?>[] types, final Object object, final Object... values) {
        try {
            final Method method = clazz.getDeclaredMethod(methodName, types);
            method.setAccessible(true);

            // An exception thrown by the called method arrives wrapped and is caught below, so the
            // caller gets null.
            return method.invoke(object, values);
        } catch (final Exception e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }

        return null;
    }
}
