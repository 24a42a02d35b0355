/*
 * Wraps a list iterator so that the owning TrackedCollection's preWrite runs before each remove,
 * set or add; moving through the list is forwarded unchanged.
 */
package com.bralevo.jpa.core.tracked;

import java.util.ListIterator;

/**
 * List iterator of a tracked list: remove, set and add run the owner's preWrite first.
 */
public class TrackedListIterator implements ListIterator {

	private final TrackedCollection owner;
	private final ListIterator it;

	public TrackedListIterator(TrackedCollection owner, ListIterator it) {
		this.owner = owner;
		this.it = it;
	}

	public boolean hasNext() {
		return it.hasNext();
	}

	public Object next() {
		return it.next();
	}

	public boolean hasPrevious() {
		return it.hasPrevious();
	}

	public Object previous() {
		return it.previous();
	}

	public int nextIndex() {
		return it.nextIndex();
	}

	public int previousIndex() {
		return it.previousIndex();
	}

	public void remove() {
		// preWrite comes first, so it runs even when the wrapped call then throws, such as remove
		// before any next.
		owner.preWrite();
		it.remove();
	}

	public void set(Object o) {
		owner.preWrite();
		it.set(o);
	}

	public void add(Object o) {
		owner.preWrite();
		it.add(o);
	}
}
