/*
 * Describes a type by class name, optional generic arguments, a JVM type descriptor and the
 * resolved Class. Instances built from a Class carry class and descriptor up front; instances
 * built from a name compute the descriptor and load the class on first request, caching both in
 * their fields. Arrays are named "[" with the element type as generic argument, so their
 * descriptor is assembled from the arguments' descriptors.
 */
package com.bralevo.jpa.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * TODO Implement missing types 
 */
public class GenericTypeMetaData {

    /**
     * Shared default list for every instance created without generic arguments.
     */
    public static final List<GenericTypeMetaData> EMPTY = new ArrayList<GenericTypeMetaData>();

    /**
     * These constants carry their Class, so getRuntimeClass returns it without Class.forName,
     * which cannot load a name like "int".
     */
    public static final GenericTypeMetaData DOUBLE = new GenericTypeMetaData(
            double.class, "D");

    public static final GenericTypeMetaData LONG = new GenericTypeMetaData(
            long.class, "J");

    public static final GenericTypeMetaData FLOAT = new GenericTypeMetaData(
            float.class, "F");

    public static final GenericTypeMetaData INTEGER = new GenericTypeMetaData(
            int.class, "I");

    public static final GenericTypeMetaData SHORT = new GenericTypeMetaData(
            short.class, "S");

    public static final GenericTypeMetaData CHARACTER = new GenericTypeMetaData(
            char.class, "C");

    public static final GenericTypeMetaData BYTE = new GenericTypeMetaData(
            byte.class, "B");

    public static final GenericTypeMetaData BOOLEAN = new GenericTypeMetaData(
            boolean.class, "Z");

    public static final GenericTypeMetaData VOID = new GenericTypeMetaData(
            Void.TYPE, "V");

    // FIXME make immutable
    private final String className;
    private List<GenericTypeMetaData> genericArguments = EMPTY;
    private Class<?> clazz;
    private String typeDescriptor;

    /**
     * className comes from Class.getName, so for int[].class it is "[I", not "[", and isArray is
     * false.
     */
    public GenericTypeMetaData(Class<?> clazz, String typeDescriptor) {
        this.clazz = clazz;
        this.typeDescriptor = typeDescriptor;
        this.className = clazz.getName();
    }

    public Class<?> getRuntimeClass()
            throws ClassNotFoundException {
        return getRuntimeClass(Thread.currentThread().getContextClassLoader());
    }

    /**
     * The first resolved Class is cached, so later calls return it even for a different
     * ClassLoader; loading initializes the class, running its static initializers.
     */
    public Class<?> getRuntimeClass(ClassLoader cl)
            throws ClassNotFoundException {
        if (clazz != null) {
            return clazz;
        }

        // Arrays load by descriptor: "[" with argument "java.lang.String" gives
        // "[Ljava.lang.String;", a form Class.forName accepts.
        if (isArray()) {
            clazz = Class.forName(getTypeDescriptor(), true, cl);
        } else {
            clazz = Class.forName(className, true, cl);
        }

        return clazz;

    }

    /**
     * Computed once and cached; a non-array name "java.util.List" yields "Ljava.util.List;",
     * keeping the dots from getName.
     */
    public String getTypeDescriptor() {
        if (typeDescriptor != null) {
            return typeDescriptor;
        }

        if (isArray()) {
            typeDescriptor = "[";
            for (GenericTypeMetaData ga : genericArguments) {
                typeDescriptor += ga.getTypeDescriptor();
            }
        } else {
            typeDescriptor = "L" + getName() + ";";
        }
        return typeDescriptor;
    }

    public boolean isArray() {
        return "[".equals(className);
    }

    /**
     * Leaves clazz and typeDescriptor null for later computation; with no arguments
     * genericArguments stays EMPTY, otherwise it wraps the varargs array through Arrays.asList.
     */
    public GenericTypeMetaData(String className,
            GenericTypeMetaData... genericArguments) {
        this.className = className;
        if (genericArguments != null && genericArguments.length > 0) {
            this.genericArguments = Arrays.asList(genericArguments);
        }
    }

    public String getName() {
        return className;
    }

    public List<GenericTypeMetaData> getGenericArguments() {
        return genericArguments;
    }

    public void setGenericArguments(List<GenericTypeMetaData> genericArguments) {
        this.genericArguments = genericArguments;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((className == null) ? 0 : className.hashCode());
        result = prime
                * result
                + ((genericArguments == null) ? 0 : genericArguments.hashCode());
        return result;
    }

    /**
     * clazz and typeDescriptor are ignored, so LONG equals new GenericTypeMetaData("long"), and an
     * empty list set later equals EMPTY by List equality, consistent with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GenericTypeMetaData other = (GenericTypeMetaData) obj;
        if (className == null) {
            if (other.className != null)
                return false;
        } else if (!className.equals(other.className))
            return false;
        if (genericArguments == null) {
            if (other.genericArguments != null)
                return false;
        } else if (!genericArguments.equals(other.genericArguments))
            return false;
        return true;
    }

}
