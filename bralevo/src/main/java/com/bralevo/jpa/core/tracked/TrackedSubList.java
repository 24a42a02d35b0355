/*
 * Forwards every List call to a backing list and runs the owning TrackedCollection's preWrite
 * before each mutating call. Iterators, list iterators and nested sub lists are wrapped again with
 * the same owner, so changes made through any of them are tracked. toArray, get and the search
 * methods pass straight through.
 */
package com.bralevo.jpa.core.tracked;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A view of part of a tracked list: every mutating call first runs the owner's preWrite.
 */
public class TrackedSubList implements List {

	private final TrackedCollection owner;
	private final List list;

	public TrackedSubList(TrackedCollection owner, List list) {
		this.owner = owner;
		this.list = list;
	}

	public int size() {
		return list.size();
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public boolean contains(Object o) {
		return list.contains(o);
	}

	public Iterator iterator() {
		// Passing the same owner means that a removal through the iterator runs the same preWrite
		// as a direct removal.
		return new TrackedIterator(owner, list.iterator());
	}

	public Object[] toArray() {
		return list.toArray();
	}

	public Object[] toArray(Object[] a) {
		return list.toArray(a);
	}

	public boolean add(Object o) {
		// preWrite runs before delegation, even when the call then changes nothing or throws, such
		// as for an index out of range.
		owner.preWrite();
		return list.add(o);
	}

	public boolean remove(Object o) {
		owner.preWrite();
		return list.remove(o);
	}

	public boolean containsAll(Collection c) {
		return list.containsAll(c);
	}

	public boolean addAll(Collection c) {
		owner.preWrite();
		return list.addAll(c);
	}

	public boolean addAll(int index, Collection c) {
		owner.preWrite();
		return list.addAll(index, c);
	}

	public boolean removeAll(Collection c) {
		owner.preWrite();
		return list.removeAll(c);
	}

	public boolean retainAll(Collection c) {
		owner.preWrite();
		return list.retainAll(c);
	}

	public void clear() {
		owner.preWrite();
		list.clear();
	}

	public Object get(int index) {
		return list.get(index);
	}

	public Object set(int index, Object element) {
		owner.preWrite();
		return list.set(index, element);
	}

	public void add(int index, Object element) {
		owner.preWrite();
		list.add(index, element);
	}

	public Object remove(int index) {
		owner.preWrite();
		return list.remove(index);
	}

	public int indexOf(Object o) {
		return list.indexOf(o);
	}

	public int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}

	public ListIterator listIterator() {
		return new TrackedListIterator(owner, list.listIterator());
	}

	public ListIterator listIterator(int index) {
		return new TrackedListIterator(owner, list.listIterator(index));
	}

	public List subList(int fromIndex, int toIndex) {
		// A sub list of a sub list keeps the first owner, so changes at any depth of nesting reach
		// it.
		return new TrackedSubList(owner, list.subList(fromIndex, toIndex));
	}

	public boolean equals(Object o) {
		// Uses the backing list's equals and hashCode, so a wrapper equals a plain list with the
		// same elements in the same order.
		return list.equals(o);
	}

	public int hashCode() {
		return list.hashCode();
	}

	public String toString() {
		return list.toString();
	}
}
