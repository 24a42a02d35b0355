/*
 * Presents a backing collection through the Collection interface and reports changes to an owning
 * TrackedCollection. Each mutating method calls owner.preWrite() before delegating, while queries
 * delegate directly with no read hook, and iteration goes through a TrackedIterator bound to the
 * same owner.
 */
package com.bralevo.jpa.core.tracked;

import java.util.Collection;
import java.util.Iterator;

public class TrackedValuesCollection implements Collection {

	private final Collection col;
	private final TrackedCollection owner;

	TrackedValuesCollection(TrackedCollection owner, Collection col) {
		this.col = col;
		this.owner = owner;
	}

	public boolean add(Object o) {
		// preWrite runs before the change, so if it throws, col is left unmodified; the same order
		// holds in every mutator below.
		owner.preWrite();
		return col.add(o);
	}

	public boolean addAll(Collection c) {
		owner.preWrite();
		return col.addAll(c);
	}

	public void clear() {
		owner.preWrite();
		col.clear();
	}

	public boolean contains(Object o) {
		return col.contains(o);
	}

	public boolean containsAll(Collection c) {
		return col.containsAll(c);
	}

	public boolean isEmpty() {
		return col.isEmpty();
	}

	public Iterator iterator() {
		return new TrackedIterator(owner, col.iterator());
	}

	public boolean remove(Object o) {
		owner.preWrite();
		return col.remove(o);
	}

	public boolean removeAll(Collection c) {
		owner.preWrite();
		return col.removeAll(c);
	}

	public boolean retainAll(Collection c) {
		owner.preWrite();
		return col.retainAll(c);
	}

	public int size() {
		return col.size();
	}

	public Object[] toArray() {
		return col.toArray();
	}

	public Object[] toArray(Object[] a) {
		return col.toArray(a);
	}

	public String toString() {
		return col.toString();
	}
}
