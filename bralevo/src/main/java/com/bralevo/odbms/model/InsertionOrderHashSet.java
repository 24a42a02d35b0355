/*
 * Keeps a set that iterates in first-insertion order by pairing a HashSet, which answers
 * membership, size and emptiness, with an ArrayList that holds each accepted element once, in
 * arrival order. Every mutating path must update both collections so they stay in step; bulk add,
 * removeAll and retainAll throw instead.
 */
package com.bralevo.odbms.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A Set that retains insertion order.
 */
public class InsertionOrderHashSet<T> implements Set<T> {

    private HashSet<T> hashSet = new HashSet<T>();
    private List<T> orderedElements = new ArrayList<T>();

    public boolean add(T element) {
        boolean added = hashSet.add(element);
        // Only elements the hash set accepted reach the list, so adding "a" twice leaves one list
        // entry and the second call returns false.
        if (added) orderedElements.add(element);
        return added;
    }

    public boolean addAll(Collection<? extends T> collection) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        hashSet.clear();
        orderedElements.clear();
    }

    public boolean contains(Object o) {
        return hashSet.contains(o);
    }

    public boolean containsAll(Collection<?> collection) {
        return hashSet.containsAll(collection);
    }

    public boolean isEmpty() {
        return hashSet.isEmpty();
    }

    public Iterator<T> iterator() {
        final Iterator<T> iter = orderedElements.iterator();
        return new Iterator<T>() {
            private T lastElement;
            public boolean hasNext() {
                return iter.hasNext();
            }
            public T next() {
                lastElement =  iter.next() ;
                return lastElement;
            }
            public void remove() {
                // The list iterator rejects removal before next, so lastElement is always the
                // element just returned when the hash set drops it.
                iter.remove();
                hashSet.remove(lastElement);
            }
        };
    }

    public boolean remove(Object o) {
        boolean removed = hashSet.remove(o);
        // This list removal scans linearly, unlike the hash lookup.
        orderedElements.remove(o);
        return removed;
    }

    public boolean removeAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    public int size() {
        return hashSet.size();
    }

    public Object[] toArray() {
        // Arrays come from the list, so they follow insertion order.
        return orderedElements.toArray();
    }

    public <E> E[] toArray(E[] array) {
        return orderedElements.toArray(array);
    }
}
