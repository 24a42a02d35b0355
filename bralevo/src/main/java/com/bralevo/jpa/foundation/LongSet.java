/*
 * Stores a set of long values as the keys of a LongToObjectMap, each mapped to one shared Integer
 * marker, so membership is a lookup that finds a non-null value. Adding an element already present
 * only overwrites the marker and leaves the size unchanged, and removing an absent one does
 * nothing. The bulk methods take plain long arrays and loop over the single-element operations.
 */
package com.bralevo.jpa.foundation;

import java.io.Serializable;

/**
 * Specialized class used to store a set of longs. Uses {@link LongToObjectMap} internally
 * for storage.
 */
public class LongSet implements Serializable {

    private static final long serialVersionUID = 8468357099156495805L;

    /**
     * Dummy value to associate with an Object in the backing Map
     */
    private static final Integer value = 1;

    private final LongToObjectMap<Integer> map = new LongToObjectMap<Integer>();

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public int size() {
        return map.size();
    }

    public boolean contains(long element) {
        // Works because every stored value is the non-null marker, so null means the key is
        // absent.
        return map.get(element) != null;
    }

    public void add(long element) {
        map.put(element, value);
    }

    public long[] toArray() {
        return map.keysToArray();
    }

    public void remove(long element) {
        map.remove(element);
    }

    public void addAll(long[] elements) {
        for (long element : elements) {
            this.add(element);
        }
    }

    public boolean containsAll(long[] elements) {
        for (long element : elements) {
            if (!contains(element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loops over a fresh key array from the map, so removing entries during the loop does not
     * change what is iterated; for example, the set {1, 2, 3} retained against [2, 5] removes 1
     * and 3 and returns true.
     */
    public boolean retainAll(long[] elements) {
        boolean modified = false;
        for (long element : map.keysToArray()) {
            if (!contains(element, elements)) {
                this.remove(element);
                modified = true;
            }
        }
        return modified;
    }

    public void clear() {
        map.clear();
    }

    /**
     * Linear scan, so retainAll costs the set size times the array length.
     */
    private boolean contains(long element, long[] elements) {
        for (long candidate : elements) {
            if (candidate == element) {
                return true;
            }
        }
        return false;
    }
 }
