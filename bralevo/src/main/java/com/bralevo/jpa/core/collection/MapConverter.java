package com.bralevo.jpa.core.collection;

import com.bralevo.jpa.foundation.Pair;

import java.util.Map;

/**
 * Static helpers that split a map into its keys and its values.
 */
public class MapConverter
{

    private MapConverter()
    {
        // no public constructor
    }

    /**
     * A LoidAwareMap supplies its arrays itself, possibly as ids; any other map gives parallel
     * Object arrays.
     */
    public static Pair<Object, Object> convert(Map<?, ?> map)
    {
        if (map instanceof LoidAwareMap)
        {
            return ((LoidAwareMap) map).extractKeyValueArrays();
        }
        return extractKeyValueArrays(map);
    }

    /**
     * Keys and values as parallel Object arrays, in the order of the map's entry set.
     */
    public static Pair<Object, Object> extractKeyValueArrays(Map<?, ?> map)
    {
        final Object[] keys = new Object[map.size()];
        final Object[] values = new Object[map.size()];
        int i = 0;
        for (Map.Entry<?, ?> entry : map.entrySet())
        {
            keys[i] = entry.getKey();
            values[i] = entry.getValue();
            i++;
        }
        return new Pair<Object, Object>(keys, values);
    }
}
