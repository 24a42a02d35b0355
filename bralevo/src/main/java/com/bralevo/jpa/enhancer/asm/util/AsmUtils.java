/*
 * Static helpers for ASM: converting between dotted class names, slash-separated internal names
 * and .class resource paths, testing a Type's sort, and building a generic signature.
 */
package com.bralevo.jpa.enhancer.asm.util;

import org.objectweb.asm.Type;

public class AsmUtils {

    public static Type getTypeForInternalName(String internalName) {
        return Type.getObjectType(internalName);
    }

    public static String getInternalName(String className) {
        return className.replace('.', '/');
    }

    public static String getClassName(String internalName) {
        return internalName.replace('/', '.');
    }

    /**
     * For example "com.x.A" becomes "com/x/A.class".
     */
    public static String getResourceName(String className) {
        return getInternalName(className) + ".class";
    }

    public static boolean isArray(Type type) {
        return type.getSort() == Type.ARRAY;
    }

    public static boolean isObject(Type t) {
        return t.getSort() == Type.OBJECT;
    }

    public static boolean isLong(Type type) {
        // Matches both the primitive long and the boxed java.lang.Long type; isInteger does the
        // same for int and Integer.
        return (Type.LONG == type.getSort() || Type.getType(Long.class).equals(type));
    }

    public static boolean isInteger(Type type) {
        return (Type.INT == type.getSort() || Type.getType(Integer.class).equals(type));
    }

    public static String getSignature(String typeDescriptor, Class<?>... genericTypes) {
        String signature = null;
        // Example: "Ljava/util/List;" with String.class drops the trailing ';' and gives
        // "Ljava/util/List<Ljava/lang/String;>;"; with no generic types or an array descriptor the
        // result is null.
        if (genericTypes != null && genericTypes.length > 0 && typeDescriptor.charAt(0) != '[') {
            signature = typeDescriptor.substring(0, typeDescriptor.length() - 1) + '<';
            for (Class<?> type : genericTypes) {
                signature += Type.getDescriptor(type);
            }
            signature += ">;";
        }
        return signature;
    }

}
