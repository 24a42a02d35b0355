/*
 * Maps primitive long keys to object values with a separately chained hash table, avoiding boxed
 * Long keys. A key's bucket is its floor modulus by the bucket count, each bucket holds a singly
 * linked chain of Bucket nodes, and put, get and remove all walk that one chain comparing keys
 * with ==. put is the only method that grows the table, doubling it and relinking every node
 * before inserting; clear resets to 32 buckets. The key and value array methods walk buckets in
 * index order and each chain from its head, so the two arrays line up entry for entry when no
 * change happens between the calls.
 */
package com.bralevo.jpa.foundation;

import java.io.Serializable;
import java.lang.reflect.Array;

public class LongToObjectMap<T> implements Serializable {

    private static final long serialVersionUID = 8169813028241993940L;

    private static final int INITIAL_BUCKET_NUMBER = 32;

    /**
     * Unchecked generic array creation; the length starts at 32 and only ever doubles, so it stays
     * a power of two.
     */
    private Bucket<T>[] buckets = new Bucket[INITIAL_BUCKET_NUMBER];

    private int size;

    public LongToObjectMap() {
        size = 0;
    }

    public void clear() {
        size = 0;
        buckets = new Bucket[INITIAL_BUCKET_NUMBER];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void put(long key, T value) {

        // Growth happens before the bucket index is computed, because a resize changes
        // buckets.length and therefore the index.
        growIfNeeded();

        // floorMod keeps negative keys in range: with 32 buckets, key -1 maps to bucket 31 and key
        // 33 to bucket 1.
        int hash = (int) Math.floorMod(key, (long) buckets.length);

        Bucket<T> found = null;
        Bucket<T> current = buckets[hash];

        while (current != null) {
            if (current.key == key) {
                found = current;
                break;
            }
            current = current.next;
        }

        // An existing key keeps its node and chain position; only the value is replaced, so size
        // does not change.
        if (found != null) {
            found.value = value;
        } else {
            // new entries go to the head of the chain
            found = new Bucket<T>(key, value);
            found.next = buckets[hash];
            buckets[hash] = found;
            size++;
        }
    }

    public T get(long key) {
        int hash = (int) Math.floorMod(key, (long) buckets.length);

        Bucket<T> current = buckets[hash];

        while (current != null) {
            if (current.key == key) {
                return current.value;
            }
            current = current.next;
        }

        return null;
    }

    public void remove(long key) {
        int hash = (int) Math.floorMod(key, (long) buckets.length);

        Bucket<T> leftOfCurrent = null;
        Bucket<T> current = buckets[hash];

        while (current != null) {
            if (current.key == key) {
                // Unlinking either moves the bucket head or splices past the node; a key that is
                // not present leaves the map untouched.
                size--;
                if (leftOfCurrent == null) {
                    buckets[hash] = current.next;
                } else {
                    leftOfCurrent.next = current.next;
                }
                return;
            }
            leftOfCurrent = current;
            current = current.next;
        }
    }

    public long[] keysToArray() {
        // The array is sized from size, which counts one node per distinct key, so pos ends
        // exactly at size.
        long[] arr = new long[size];

        int pos = 0;

        for (int i = 0; i < buckets.length; i++) {
            Bucket<T> chain = buckets[i];
            while (chain != null) {
                arr[pos++] = chain.key;
                chain = chain.next;
            }
        }

        return arr;
    }

    /**
     * A too-short arr is replaced by a new array of the same component type and length size; a
     * longer arr is filled from index 0 with its later slots left as they were.
     */
    public T[] valuesToArray(Object[] arr) {
        if (arr.length < size) {
            arr = (Object[]) Array.newInstance(arr.getClass().getComponentType(), size);
        }

        int pos = 0;

        for (int i = 0; i < buckets.length; i++) {
            Bucket<T> chain = buckets[i];
            while (chain != null) {
                arr[pos++] = chain.value;
                chain = chain.next;
            }
        }

        return (T[]) arr;
    }

    private void growIfNeeded() {

        // Grow once there are more than 1.5 entries per bucket
        if ((size * 2) > (buckets.length * 3 )) {
            // The check uses the count before this put and runs even when put only updates a key;
            // with 32 buckets it passes once size is 49 (98 > 96), doubling the table to 64.
            Bucket<T>[] newBuckets = new Bucket[buckets.length * 2];
            for (int i = 0; i < buckets.length; i++) {
                Bucket<T> chain = buckets[i];
                while (chain != null) {
                    Bucket<T> current = chain;
                    chain = chain.next;
                    // Each node is rehashed against the new length and pushed onto the head of its
                    // new chain, which reverses the order of nodes that land in the same bucket.
                    int hash = (int) Math.floorMod(current.key, (long) newBuckets.length);

                    current.next = newBuckets[hash];
                    newBuckets[hash] = current;
                }
            }
            buckets = newBuckets;
        }
    }

    /**
     * One chain node; value is mutable so put can overwrite it in place, and next links to the
     * following node in the same bucket.
     */
    static class Bucket<T> implements Serializable {

        private static final long serialVersionUID = 3636518523211712075L;

        Bucket<T> next;

        long key;

        T value;

        Bucket(long key, T value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Exposes the live table array to code in this package, not a copy.
     */
    Bucket<T>[] getBuckets() {
        return buckets;
    }

}
