/*
 * Turns a class name into a Class, checking a fixed table of primitive type names before falling
 * back to Class.forName.
 */
package com.bralevo.jpa.foundation;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves {@link String} names to {@link Class}es. This is a replacement for calling {@link Class#forName(String)}.
 */
public class ClassResolver {
    /**
     * Class.forName does not resolve primitive keywords such as "int", so these nine names map to
     * their TYPE constants; the map is filled once in the static initializer and only read
     * afterwards.
     */
    static final Map<String, Class<?>> builtInMap = new HashMap<String, Class<?>>();

    static {
        builtInMap.put("int", Integer.TYPE);
        builtInMap.put("long", Long.TYPE);
        builtInMap.put("double", Double.TYPE);
        builtInMap.put("float", Float.TYPE);
        builtInMap.put("boolean", Boolean.TYPE);
        builtInMap.put("char", Character.TYPE);
        builtInMap.put("byte", Byte.TYPE);
        builtInMap.put("void", Void.TYPE);
        builtInMap.put("short", Short.TYPE);
    }

    public static Class<?> forName(String className) throws ClassNotFoundException {
        Class<?> clazz = builtInMap.get(className);
        if (clazz != null) {
            return clazz;
        }
        // Any name not in the table goes to Class.forName and may throw ClassNotFoundException.
        return Class.forName(className);
    }
}
