/*
 * Converts lists to arrays whose component type is inferred from the items, and maps collections
 * and key/value string pairs. toArray relies on type, which folds ClassUtils.commonType over each
 * converted item's runtime class.
 */
package com.bralevo.jpa.util;

import com.bralevo.jpa.foundation.Function;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtil {

    private static final Function<Object, Object> DEFAULT_ITEM_CONVERTER = new Function<Object, Object>() {
        @Override
        public Object apply(Object item) {
            return item;
        }
    };

    public static Object toArray(List<?> list) {
        return toArray(list, DEFAULT_ITEM_CONVERTER);
    }

    /**
     * Two Integer items yield an int[] because commonType widens them to int, while a single
     * Integer yields Integer[]. An empty list gives a null type, which Array.newInstance rejects
     * with NullPointerException.
     */
    public static Object toArray(List<?> list, Function<Object, Object> itemConverter) {
        Class<?> type = type(list, itemConverter);
        Object arr = Array.newInstance(type, list.size());
        for (int i = 0; i < list.size(); i++) {
            Array.set(arr, i, itemConverter.apply(list.get(i)));
        }
        return arr;
    }

    public static Class<?> type(Collection<?> coll) {
        return type(coll, DEFAULT_ITEM_CONVERTER);
    }

    /**
     * Starting from null lets the first item's class pass through commonType unchanged; Integer
     * then Double gives double. A null item fails on getClass, and an empty collection returns
     * null.
     */
    public static Class<?> type(Collection<?> coll, Function<Object, Object> itemConverter) {
        Class<?> type = null;
        for (Object item : coll) {
            Class<? extends Object> curType = itemConverter.apply(item).getClass();
            type = ClassUtils.commonType(type, curType);
            if (type == null) {
                throw new IllegalStateException("type mismatch in literal list: " + curType + " <!> " + type);
            }
        }
        return type;
    }


    /**
     * Maps each element of the collection with the given mapper
     */
    public static <T, E> Collection<E> map(Collection<T> from,
            final Function<T, E> mapper) {

        Collection<E> result = new ArrayList<E>(from.size());
        for (T elem : from) {
            result.add(mapper.apply(elem));
        }
        return result;
    }

    /**
     * Reads arguments as key, value, key, value: map("a","1","b","2") gives {a=1, b=2}, a repeated
     * key keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    public static Map<String, String> map(String... keyValues) {
    Map<String, String> properties = new HashMap<String, String>();
        for (int keyIdx = 0; keyIdx < keyValues.length; keyIdx += 2) {
            properties.put(keyValues[keyIdx], keyValues[keyIdx + 1]);
    }
        return properties;
    }

    private CollectionUtil() {
        // non instantiatable
    }

}
