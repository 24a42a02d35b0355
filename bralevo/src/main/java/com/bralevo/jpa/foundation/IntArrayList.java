/*
 * Keeps a growable int array plus a count of used slots; add grows the array by about half when it
 * is full, and the read methods look only at the first size slots.
 */
package com.bralevo.jpa.foundation;

import java.util.Arrays;

/**
 * An {@link java.util.List}-like class specialized for int primitives. Prevents the need for autoboxing and saves
 * memory compared to using a java.util.List.
 */
public class IntArrayList {

    /**
     * Slots at index size and above are spare capacity and hold no meaningful values.
     */
    private int[] data;

    private int size;

    public IntArrayList() {
        this(16);
    }

    public IntArrayList(int initialCapacity) {
        size = 0;
        data = new int[initialCapacity];
    }

    public void add(int value) {
        ensure();
        data[size++] = value;
    }

    private void ensure() {
        int len = data.length;
        if (size + 1 <= len) {
            return;
        }

        // The +1 lets a zero-capacity list grow: 0 becomes 1, while the default 16 becomes 25,
        // then 38.
        int newLen = (len * 3) / 2 + 1;

        data = Arrays.copyOf(data, newLen);
    }

    public int get(int i) {
        if (i >= size) {
            throw new IndexOutOfBoundsException("index " + i + " is greater than size " + size);
        }
        return data[i];
    }

    public int size() {
        return size;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    /**
     * If dest is too short, a new exact-size array is returned instead, so callers must use the
     * return value; when dest is long enough, its slots past size are left unchanged.
     */
    public int[] toArray(int[] dest) {
        if (dest.length < size) {
            return toArray();
        }

        System.arraycopy(data, 0, dest, 0, size);

        return dest;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Reads the most recently added value, stored at index size - 1.
     */
    public int lastItem() {
        return data[size - 1];
    }

    /**
     * Returns the backing array itself, whose length is the capacity rather than size, and which
     * add replaces with a new array whenever it grows.
     */
    public int[] unsafeGetArray() {
        return data;
    }
}
