/*
 * Same design as IntArrayList but for long values: a backing long array plus a count, with growth
 * of about half again plus one whenever add finds the array full.
 */
package com.bralevo.jpa.foundation;

import java.util.Arrays;

/**
 * An {@link java.util.List}-like class specialized for long primitives. Prevents the need for autoboxing and saves
 * memory compared to using a java.util.List.
 */
public class LongArrayList {

    private long[] data;

    private int size;

    public LongArrayList() {
        this(16);
    }

    public LongArrayList(int initialCapacity) {
        size = 0;
        data = new long[initialCapacity];
    }

    public void add(long value) {
        ensure();
        data[size++] = value;
    }

    private void ensure() {
        int len = data.length;
        if (size + 1 <= len) {
            return;
        }

        // With the default capacity, growth goes 16, 25, 38; the +1 keeps a zero-capacity list
        // from staying at zero.
        int newLen = (len * 3) / 2 + 1;

        data = Arrays.copyOf(data, newLen);
    }

    /**
     * Indexes at or beyond size are rejected even when the backing array is longer, since those
     * slots are unused capacity.
     */
    public long get(int i) {
        if (i >= size) {
            throw new IndexOutOfBoundsException("index " + i + " is greater than size " + size);
        }
        return data[i];
    }

    public int size() {
        return size;
    }

    public long[] toArray() {
        return Arrays.copyOf(data, size);
    }

    /**
     * A dest shorter than size is ignored and a fresh array is returned, so the result must be
     * used rather than dest.
     */
    public long[] toArray(long[] dest) {
        if (dest.length < size) {
            return toArray();
        }

        System.arraycopy(data, 0, dest, 0, size);

        return dest;
    }

    public boolean isEmpty() {
        return size == 0;
    }

}
