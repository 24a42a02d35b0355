package com.bralevo.jpa.core.tracked;

import java.util.Iterator;

/**
 * Iterator of a tracked collection: remove runs the owner's preWrite first.
 */
public class TrackedIterator implements Iterator {

	private final TrackedCollection owner;
	private final Iterator it;

	public TrackedIterator(TrackedCollection owner, Iterator it) {
		this.owner = owner;
		this.it = it;
	}

	public boolean hasNext() {
		return it.hasNext();
	}

	public Object next() {
		return it.next();
	}

	public void remove() {
		owner.preWrite();
		it.remove();
	}
}
