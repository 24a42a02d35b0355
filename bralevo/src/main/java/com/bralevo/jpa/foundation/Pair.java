/*
 * Holds two final references and compares, hashes and prints them by value, null-safe on either
 * side; asHashMap builds an insertion-ordered grouping from an array of pairs.
 */
package com.bralevo.jpa.foundation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An immutable pair of two values.
 */
public class Pair<X, Y> {

    public final X x;
    public final Y y;

    public Pair(X x, Y y) {
        this.x = x;
        this.y = y;
    }

    public static <X, Y> Pair<X, Y> of(X x, Y y) {
        return new Pair<X, Y>(x, y);
    }

    /**
     * Groups the second values by the first, keeping the order in which the first values occur.
     */
    public static <K, V> Map<K, List<V>> asHashMap(Pair<K, V>[] pairs) {
        // LinkedHashMap keeps first-seen key order: (a,1),(b,2),(a,3) give {a=[1,3], b=[2]}; an
        // empty array gives an empty map.
        final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();
        for (Pair<K, V> pair : pairs) {
            List<V> values = map.get(pair.x);
            if (values == null) {
                values = new ArrayList<V>();
                map.put(pair.x, values);
            }
            values.add(pair.y);
        }
        return map;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Pair)) {
            return false;
        }
        final Pair<?, ?> other = (Pair<?, ?>) obj;
        return (x == null ? other.x == null : x.equals(other.x))
                && (y == null ? other.y == null : y.equals(other.y));
    }

    @Override
    public int hashCode() {
        // Consistent with equals: an x hash of 1 and a y hash of 2 give 1*31+2 = 33, and two nulls
        // give 0.
        return (x == null ? 0 : x.hashCode()) * 31 + (y == null ? 0 : y.hashCode());
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
