/*
 * Reads and writes fields and invokes methods by name, searching the object's class and then each
 * superclass. Lookups match by name alone and make the found member accessible before use.
 */
package com.bralevo.jpa.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtil {

    /**
     * A field missing from the whole hierarchy makes getField return null, so get and set then
     * fail with NullPointerException.
     */
    public static Object get(Object obj, String fieldName) throws Exception {
        return getField(obj.getClass(), fieldName).get(obj);
    }

    public static void set(Object obj, String fieldName, Object value)
            throws Exception {
        getField(obj.getClass(), fieldName).set(obj, value);
    }

    /**
     * The nearest declaration wins, so a subclass field shadows a same-named superclass field;
     * lookup exceptions such as NoSuchFieldException are swallowed and the search moves up.
     */
    public static Field getField(Class<?> clazz, String name) {
        for (Class<?> curclazz = clazz; curclazz != null; curclazz = curclazz
                .getSuperclass()) {
            try {
                Field field = curclazz.getDeclaredField(name);
                field.setAccessible(true);
                if (field == null) {
                    continue;
                }
                return field;
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Arguments do not select an overload: the first method with that name is used, and the result
     * is cast unchecked to T, so a wrong T fails at the caller.
     */
    public static <T, E> T invoke(E obj, String methodName, Object... args)
            throws IllegalAccessException,
            InvocationTargetException, NoSuchMethodException {
        return (T) method(obj.getClass(), methodName).invoke(obj, args);
    }

    /**
     * Gets the method (and prepares it) but throws an exception if not existing.
     * @param clazz
     * @param methodName
     * @return the accessible method
     */
    public static <E> Method method(Class<? extends E> clazz,
            String methodName) {
        Method m = getMethod(clazz, methodName);
        if (m != null) {
            m.setAccessible(true);
        } else {
            throw new RuntimeException("Method '" + methodName
                    + "' not found in " + clazz.getName());
        }
        return m;
    }

    /**
     * Gets method but do not check if existing (returns null)
     */
    public static Method getMethod(Class<?> clazz, final String methodName) {
        // A null name returns null. Only the superclass chain is walked, not interfaces; among
        // same-named methods in one class, the first in getDeclaredMethods' unspecified order is
        // returned.
        if (methodName != null) {
            for (; clazz != null; clazz = clazz.getSuperclass()) {
                for (Method m : clazz.getDeclaredMethods()) {
                    if (methodName.equals(m.getName())) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

}
