/*
 * Answers type questions for both java.lang.Class and DatabaseClass behind one Type parameter, and
 * computes a common type for two operands. The commonType overloads widen numeric operands to a
 * primitive type and otherwise look for the nearest shared superclass; CollectionUtil folds them
 * over list items to pick an array component type.
 */
package com.bralevo.jpa.util;

import com.bralevo.jpa.foundation.Pair;
import com.bralevo.jpa.generic.DatabaseClass;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ClassUtils {

    /**
     * Like getSimpleName, isArray and isInterfaceOrObject, this casts any non-Class Type to
     * DatabaseClass, so another Type implementation throws ClassCastException.
     */
    public static String getName(Type t) {
        if (t instanceof Class) {
            return ((Class) t).getName();
        } else {
            return ((DatabaseClass) t).getName();
        }
    }

    /**
     * For a DatabaseClass this returns the same full name as getName.
     */
    public static String getSimpleName(Type t) {
        if (t instanceof Class) {
            return ((Class) t).getSimpleName();
        } else {
            return ((DatabaseClass) t).getName();
        }
    }

    public static boolean isArray(Type t) {
        if (t instanceof Class) {
            return ((Class) t).isArray();
        }
        return ((DatabaseClass) t).isArray();
    }

    /**
     * Object.class counts only on the Class side; a DatabaseClass qualifies solely through
     * isInterface.
     */
    public static boolean isInterfaceOrObject(Type t) {
        if (t instanceof Class) {
            return t == Object.class || ((Class) t).isInterface();
        }
        return ((DatabaseClass) t).isInterface();
    }

    /**
     * A mixed pair is assignable only when a is Object.class and b is a DatabaseClass; every other
     * mixed pair gives false.
     */
    public static boolean isAssignableFrom(Type a, Type b) {
        if (a instanceof Class && b instanceof Class) {
            return ((Class) a).isAssignableFrom((Class) b);
        }
        if (a instanceof DatabaseClass && b instanceof DatabaseClass) {
            return ((DatabaseClass) a).isAssignableFrom((DatabaseClass) b);
        }
        return a == Object.class && b instanceof DatabaseClass; // TODO (hack)
    }

    /**
     * Order matters: a must be the wrapper and b its primitive, so isWrapperFor(Integer.class,
     * int.class) is true but the reverse is false.
     */
    public static boolean isWrapperFor(Type a, Type b) {
        return (a == Integer.class && b == int.class)
                || (a == Long.class && b == long.class)
                || (a == Short.class && b == short.class)
                || (a == Byte.class && b == byte.class)
                || (a == Double.class && b == double.class)
                || (a == Boolean.class && b == boolean.class)
                || (a == Float.class && b == float.class)
                || (a == Character.class && b == char.class)
                ;
    }

    private static final Class[] PRIMITIVE_NUMBERS = new Class[]{
        int.class, long.class, double.class, float.class, short.class, byte.class
    };

    /**
     * True for any Class assignable to Number, such as Integer or BigDecimal, and for the six
     * primitive numbers; char and boolean are excluded.
     */
    public static final boolean isNumber(Type clazz) {
        if (clazz instanceof Class
                && Number.class.isAssignableFrom((Class) clazz)) {
            return true;
        }

        return isPrimitiveNumber(clazz);
    }

    /**
     * Compares by identity with PRIMITIVE_NUMBERS, so wrappers such as Integer give false.
     */
    public static final boolean isPrimitiveNumber(Type clazz) {
        for (int i = 0; i < PRIMITIVE_NUMBERS.length; i++) {
            if (clazz == PRIMITIVE_NUMBERS[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Besides the eight wrappers it accepts every primitive Class, void.class included since
     * isPrimitive is true for it; null gives false.
     */
    public static boolean isPrimitiveWrapper(Class<?> clazz) {
        if (clazz == null) {
            return false;
        }
        return clazz.isPrimitive()
                || clazz == Long.class
                || clazz == Float.class
                || clazz == Character.class
                || clazz == Byte.class
                || clazz == Short.class
                || clazz == Boolean.class
                || clazz == Integer.class
                || clazz == Double.class;

    }

    // TODO determine what "primitive" is supposed to mean.
    // For now it means scalars and custom types (except byte[], long[], etc.)
    public static boolean isPrimitive(Type type) {
        // Only a Class can qualify; other Type values give false. Any Number subclass such as
        // BigDecimal counts here, while arrays like byte[] do not.
        if (type instanceof Class) {
            Class<?> clazz = (Class<?>) type;
            return clazz.isPrimitive()
                    || clazz == String.class
                    || clazz.isEnum()
                    || Date.class.isAssignableFrom(clazz)
                    || Number.class.isAssignableFrom(clazz)
            || clazz == Boolean.class
            || clazz == Character.class;
        }
        return false;
    }

    public static boolean isBasicTypeOrInterface(Class<?> clazz) {
        return isBasicType(clazz) 
                || ClassUtils.isInterfaceOrObject(clazz);
    }
    /**
     * Unlike isPrimitive, Number subclasses other than the wrappers, such as BigDecimal, are not
     * basic here.
     */
    private static boolean isBasicType(Class<?> clazz) {
        return clazz == String.class
                || isPrimitiveWrapper(clazz)
                || clazz.isEnum()
                || Date.class.isAssignableFrom(clazz);

    }

    /**
     * Ordered widest first; commonType returns the primitive of the first pair that either operand
     * matches.
     */
    private static final List ORDERED_NUMERIC_TYPES = Arrays.asList(
            Pair.of(Double.class, double.class),
            Pair.of(Float.class, float.class),
            Pair.of(Long.class, long.class));

    /**
     * A null a returns b, which seeds folds. Worked cases: Integer and Long give long; Float and
     * Long give float because Float's pair comes first; two Integers, or Integer and BigDecimal,
     * give int. Otherwise ArrayList and LinkedList meet at AbstractList, while unrelated classes,
     * two different interfaces, or Integer and String give Object.class.
     */
    public static Class<?> commonType(Class<?> a, Class<?> b) {
        if (a == null) {
            return b;
        } else if (isNumber(a) && isNumber(b)) {
            for (int i = 0; i < ORDERED_NUMERIC_TYPES.size(); i++) {
                Pair<Class<?>, Class<?>> pair = (Pair<Class<?>, Class<?>>) ORDERED_NUMERIC_TYPES.get(i);
                if (a == pair.x || b == pair.x
                        || a == pair.y || b == pair.y) {
                    return pair.y;
                }
            }
            return int.class;
        } else {
            for (Class<?> cA = a; cA != null; cA = cA.getSuperclass()) {
                for (Class<?> cB = b; cB != null; cB = cB.getSuperclass()) {
                    if (cA == cB) {
                        return cA;
                    }
                }
            }
        }
        return Object.class;
    }


    /**
     * Returns b when a is null and a when both are the same instance; two Classes defer to the
     * Class overload; any other pair, such as two distinct DatabaseClass values, gives null.
     */
    public static Type commonType(Type a, Type b) {
        if(a == null) {
            return b;
        }
        if(a == b) {
            return a;
        }
        if (a instanceof Class && b instanceof Class) {
            return commonType((Class<?>) a, (Class<?>) b);
        } else if (a == b) {
            return a;
        }
        return null;
    }
}
