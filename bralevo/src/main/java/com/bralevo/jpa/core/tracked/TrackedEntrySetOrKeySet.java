/*
 * Wraps the entry set or key set of a tracked map so that the owning TrackedCollection's preWrite
 * runs before every change. That covers changes made through the set, through its iterator's
 * remove, or through an entry's setValue. Reads, equals and hashCode go straight to the backing
 * set. Entries handed out by the iterator or toArray are wrapped as TrackedEntry; keys pass
 * through as they are.
 */
package com.bralevo.jpa.core.tracked;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The entry set or key set of a tracked map: every mutating call, including an entry's setValue,
 * first runs the owner's preWrite.
 */
public class TrackedEntrySetOrKeySet implements Set {

	private final TrackedCollection owner;
	private final Set set;

	public TrackedEntrySetOrKeySet(TrackedCollection owner, Set set) {
		this.owner = owner;
		this.set = set;
	}

	public int size() {
		return set.size();
	}

	public boolean isEmpty() {
		return set.isEmpty();
	}

	public boolean contains(Object o) {
		return set.contains(o);
	}

	public Iterator iterator() {
		final Iterator it = set.iterator();
		// TrackedIterator supplies preWrite on remove; this next also wraps Map.Entry values so
		// setValue on an iterated entry is tracked.
		return new TrackedIterator(owner, it) {
			public Object next() {
				final Object next = super.next();
				return next instanceof Map.Entry ? new TrackedEntry((Map.Entry) next) : next;
			}
		};
	}

	public Object[] toArray() {
		return wrapEntries(set.toArray());
	}

	public Object[] toArray(Object[] a) {
		return wrapEntries(set.toArray(a));
	}

	private Object[] wrapEntries(Object[] array) {
		// When toArray(a) gets a larger array, only the first size() slots hold set elements, so
		// the loop stops there and leaves the rest of the array untouched.
		final int n = Math.min(array.length, set.size());
		for (int i = 0; i < n; i++) {
			if (array[i] instanceof Map.Entry) {
				array[i] = new TrackedEntry((Map.Entry) array[i]);
			}
		}
		return array;
	}

	public boolean add(Object o) {
		// preWrite runs before delegation even when the call then changes nothing, such as adding
		// an element already present.
		owner.preWrite();
		return set.add(o);
	}

	public boolean remove(Object o) {
		owner.preWrite();
		return set.remove(o);
	}

	public boolean containsAll(Collection c) {
		return set.containsAll(c);
	}

	public boolean addAll(Collection c) {
		owner.preWrite();
		return set.addAll(c);
	}

	public boolean retainAll(Collection c) {
		owner.preWrite();
		return set.retainAll(c);
	}

	public boolean removeAll(Collection c) {
		owner.preWrite();
		return set.removeAll(c);
	}

	public void clear() {
		owner.preWrite();
		set.clear();
	}

	public boolean equals(Object o) {
		return set.equals(o);
	}

	public int hashCode() {
		return set.hashCode();
	}

	public String toString() {
		return set.toString();
	}

	private class TrackedEntry implements Map.Entry {

		private final Map.Entry entry;

		TrackedEntry(Map.Entry entry) {
			this.entry = entry;
		}

		public Object getKey() {
			return entry.getKey();
		}

		public Object getValue() {
			return entry.getValue();
		}

		public Object setValue(Object value) {
			owner.preWrite();
			return entry.setValue(value);
		}

		public boolean equals(Object o) {
			// Equality and hashing come from the wrapped entry, so a TrackedEntry compares like
			// the plain entry it wraps.
			return entry.equals(o);
		}

		public int hashCode() {
			return entry.hashCode();
		}

		public String toString() {
			return entry.toString();
		}
	}
}
