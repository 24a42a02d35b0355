package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.spi.StateManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Spliterator;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

/**
 * The TrackedVector is a Vector implementation of a Collection that
 * in addition to the normal Collection functionality provides support for
 * loading of references from the store to this instance as well as
 * change tracking for modifications done to this collection through
 * calls to the markDirty method of {@link StateManager}.
 */
public class TrackedVector extends Vector<Object> implements TrackedCollection, Serializable {

	/**
	 * Serialization UID
	 */
    private static final long serialVersionUID = 8072441245506530076L;
    /**
	 * Owning entity
	 */
	private StateManager owner;

	/**
	 * Absolute attribute number of the changed field
	 */
	private final int absAttrNo;
	/**
	 * Current state of the collection
	 */
	private TrackedCollection.ResolvedState state;
	/**
	 * Unresolved loids if any
	 */
	private long[] loids;
	/**
	 * A helper for reference resolving
	 */
	private final ResolveHelper resolveHelper;

	/**
	 * Create loaded instance populated with the values (or loids to
	 * unresolved values if the category argument is COLLECTION_REFERENCE,
	 * or the loids array may be null for new instances)
	 */
	public TrackedVector(StateManager owner, int absAttrNo, Object values, AttributeMetaData.Category category, ResolveHelper resolveHelper) {
		this.owner = owner;
		this.absAttrNo = absAttrNo;
		this.resolveHelper = resolveHelper;
		// With COLLECTION_REFERENCES the values are a long[] of loids and are loaded on first
		// access. Otherwise they are an Object[] of the elements themselves. The loids may be null
		// for a new instance.
		if (category == AttributeMetaData.Category.COLLECTION_REFERENCES) {
			this.loids = (long[])values;
			state = TrackedCollection.ResolvedState.NOT_RESOLVED;
		} else {
			// State stays RESOLVING while filling, so preWrite never marks the owner dirty for
			// these adds.
			state = TrackedCollection.ResolvedState.RESOLVING;
			Object[] vals = (Object[])values;
			for (int i = 0; i < vals.length; i++) {
				super.add(vals[i]);
			}
			state = TrackedCollection.ResolvedState.RESOLVED;
		}
	}

	/**
	 * Create resolved instance populated with the elements of the given collection
	 */
	public TrackedVector(StateManager owner, int absAttrNo, Collection<?> col, ResolveHelper resolveHelper) {
		// Owner and attribute number are set only after filling, so nothing done during the fill
		// can reach markDirty.
		this.resolveHelper = resolveHelper;
		state = TrackedCollection.ResolvedState.RESOLVING;
		super.addAll(col);
		this.owner = owner;
		this.absAttrNo = absAttrNo;

		state = TrackedCollection.ResolvedState.RESOLVED;
	}

	public boolean isResolved() {
		// DISCONNECTED_READ_ONLY is only entered from a state other than NOT_RESOLVED, so its
		// elements are already in memory.
		return state == TrackedCollection.ResolvedState.RESOLVED || state == TrackedCollection.ResolvedState.DISCONNECTED_READ_ONLY;
	}

	public long[] getUnresolvedLoids() {
		// Null once the elements are loaded, after a disconnect, or when created with null loids.
		return loids;
	}

	/**
	 * Pre-write hook on the collection that marks the collection dirty and
	 * pre-reads  the loids into the collection (if loaded with part-references only)
	 */
	public synchronized void preWrite() {
		// Both disconnected states reject every write, whether or not an owner is set.
		if (state == TrackedCollection.ResolvedState.DISCONNECTED_NOT_RESOLVED) {
			throw new PersistenceException("Changing map/collection elements of disconnected entities not allowed.");
		}
		if (state == TrackedCollection.ResolvedState.DISCONNECTED_READ_ONLY) {
			throw new PersistenceException("This map/collection is disconnected from it's entity, access it through the field/property of the entity directly");
		}
		// changes made while the collection is being filled are not tracked,
		// neither are changes to a collection without owner
		if (state != TrackedCollection.ResolvedState.RESOLVING && owner != null) {
			// Resolve before the change lands. An unresolved vector is still empty, so an add
			// would otherwise be followed by the loaded elements appended after it.
			preRead();
			owner.markDirty(absAttrNo);
		}
	}

	/**
	 * Pre-read hook on the collection that pre-reads
	 * the loids into the collection (if loaded with part-references only)
	 */
	private void preRead() {
		preRead(LockModeType.NONE);
	}
    
    /**
     * Internal callers use LockModeType.NONE. The lock mode only matters on the first call, when
     * the loids are actually read.
     */
    public void preRead(LockModeType lockMode) {
		if (state == TrackedCollection.ResolvedState.DISCONNECTED_NOT_RESOLVED) {
			//we assume that an unresolved collection can't be used on disconnected objects.
			throw new PersistenceException("Accessing elements of unresolved disconnected map/collection not allowed.");
		}
		if (state == TrackedCollection.ResolvedState.NOT_RESOLVED) {
			// state needs to be set here to avoid recursive resolving
			state = TrackedCollection.ResolvedState.RESOLVING;
			// Null loids resolve to an empty vector.
			if (loids != null) {
				PersistenceCapable[] pcs;
				try {
					pcs = resolveHelper.read(loids, owner.getEntityManager(), false, lockMode);
				} catch (RuntimeException | Error e) {
					state = TrackedCollection.ResolvedState.NOT_RESOLVED;
					throw e;
				}
				super.ensureCapacity(loids.length);
				for (int i = 0; i < pcs.length; i++) {
					// Elements are appended in the order the helper returns them.
					super.add(pcs[i]);
				}
				// Cleared so getUnresolvedLoids reports null once the elements are loaded.
				loids = null;
			}
			state = TrackedCollection.ResolvedState.RESOLVED;
		}
    }
    
	private void writeObject(ObjectOutputStream s) throws IOException {
		// Anything not loaded, including RESOLVING, is written as DISCONNECTED_NOT_RESOLVED. The
		// state of this live instance is restored afterwards, so only the serialized copy changes.
		TrackedCollection.ResolvedState saved = state;
		if (!isResolved()) {
			state = TrackedCollection.ResolvedState.DISCONNECTED_NOT_RESOLVED;
		}
		try {
			s.defaultWriteObject();
		} finally {
			state = saved;
		}
	}
    
    // pre-write methods

    public synchronized boolean add(Object o) {
        preWrite();
        return super.add(o);
    }

    public synchronized void addElement(Object o) {
        preWrite();
        super.addElement(o);
    }

    public synchronized void add(int index, Object element) {
        preWrite();
        super.add(index, element);
    }

    public synchronized boolean addAll(Collection<? extends Object> c) {
        preWrite();
        return super.addAll(c);
    }

    public synchronized boolean addAll(int index, Collection<? extends Object> c) {
        preWrite();
        return super.addAll(index, c);
    }

    // pre-read methods

    public synchronized int capacity() {
        preRead();
        return super.capacity();
    }

    public synchronized void copyInto(Object[] arr) {
        preRead();
        super.copyInto(arr);
    }

    public synchronized void clear() {
        preWrite();
        super.clear();
    }

    public synchronized void removeAllElements() {
        preWrite();
        super.removeAllElements();
    }

    public synchronized boolean contains(Object o) {
        preRead();
        return super.contains(o);
    }

    public synchronized boolean containsAll(Collection<?> c) {
        preRead();
        return super.containsAll(c);
    }

    public synchronized Object elementAt(int idx) {
        preRead();
        return super.elementAt(idx);
    }

    public synchronized Enumeration<Object> elements() {
        preRead();
        return super.elements();
    }

    public synchronized void ensureCapacity(int minCapacity) {
        preRead();
        super.ensureCapacity(minCapacity);
    }

    public synchronized Object firstElement() {
        preRead();
        return super.firstElement();
    }

    public synchronized Object get(int index) {
        preRead();
        return super.get(index);
    }

    public synchronized int indexOf(Object o) {
        preRead();
        return super.indexOf(o);
    }

    public synchronized int indexOf(Object o, int startIdx) {
        preRead();
        return super.indexOf(o, startIdx);
    }

    public synchronized void insertElementAt(Object o, int idx) {
        preWrite();
        super.insertElementAt(o, idx);
    }

    public synchronized boolean isEmpty() {
        preRead();
        return super.isEmpty();
    }
    
    public synchronized Iterator<Object> iterator() {
    	preRead();
        // The iterator is handed this vector so that it works with the tracking vector, not the
        // raw Vector.
        return new TrackedIterator(this, super.iterator());
    }

    public synchronized int lastIndexOf(Object o) {
        preRead();
        return super.lastIndexOf(o);
    }

    public synchronized int lastIndexOf(Object o, int idx) {
        preRead();
        return super.lastIndexOf(o, idx);
    }

    public synchronized Object lastElement() {
        preRead();
        return super.lastElement();
    }

    public synchronized ListIterator<Object> listIterator() {
        preRead();
        // Same wrapping as iterator, so list-iterator access goes through this vector.
        return new TrackedListIterator(this, super.listIterator());
    }

    public synchronized ListIterator<Object> listIterator(int index) {
        preRead();
        return new TrackedListIterator(this, super.listIterator(index));
    }

    public synchronized boolean remove(Object o) {
        preWrite();
        return super.remove(o);
    }

    public synchronized Object remove(int index) {
        preWrite();
        return super.remove(index);
    }

    public synchronized boolean removeAll(Collection<?> c) {
        preWrite();
        return super.removeAll(c);
    }

    public synchronized boolean retainAll(Collection<?> c) {
        preWrite();
        return super.retainAll(c);
    }

    public synchronized boolean removeElement(Object o) {
        preWrite();
        return super.removeElement(o);
    }

    public synchronized void removeElementAt(int index) {
        preWrite();
        super.removeElementAt(index);
    }

    public synchronized Object set(int index, Object element) {
        preWrite();
        return super.set(index, element);
    }

    public synchronized void setElementAt(Object element, int index) {
        preWrite();
        super.setElementAt(element, index);
    }

    public synchronized void setSize(int sz) {
        preWrite();
        super.setSize(sz);
    }

    public synchronized int size() {
        preRead();
        return super.size();
    }

    public synchronized List<Object> subList(int fromIndex, int toIndex) {
        preRead();
        // The sub-list is wrapped with this vector as its owner.
        return new TrackedSubList(this, super.subList(fromIndex, toIndex));
    }

    public synchronized Object[] toArray() {
        preRead();
        return super.toArray();
    }

    public synchronized Object[] toArray(Object[] a) {
        preRead();
        return super.toArray(a);
    }

    public synchronized void trimToSize() {
        preRead();
        super.trimToSize();
    }

    public synchronized String toString() {
        preRead();
        return super.toString();
    }

    // pre-read methods inherited from Object
    
    public synchronized boolean equals(Object o) {
        preRead();
        return super.equals(o);
    }

    public synchronized void forEach(Consumer<? super Object> action) {
        preRead();
        super.forEach(action);
    }

    public synchronized Spliterator<Object> spliterator() {
        preRead();
        return super.spliterator();
    }

    public synchronized boolean removeIf(Predicate<? super Object> filter) {
        preWrite();
        return super.removeIf(filter);
    }

    public synchronized void replaceAll(UnaryOperator<Object> operator) {
        preWrite();
        super.replaceAll(operator);
    }

    public synchronized void sort(Comparator<? super Object> c) {
        preWrite();
        super.sort(c);
    }

    public synchronized int hashCode() {
        preRead();
        return super.hashCode();
    }

    public synchronized Object clone() {
        // Resolve first so the copy holds the loaded elements rather than loids.
        preRead();
        TrackedVector result = (TrackedVector)super.clone();
        // The clone shares state but has no owner, so its writes are never marked dirty.
        result.owner = null;
        return result;
    }

    /**
     * With resolve set, the elements are loaded and the state stays RESOLVED, so the vector
     * remains writable but untracked once the owner is gone. Without it, the loids are dropped. An
     * unloaded vector then rejects all access, and a loaded one rejects writes only if
     * makeReadOnly is set.
     */
    public void disconnect(boolean resolve, boolean makeReadOnly) {
        if (resolve) {
            preRead();
        } else {
            loids = null;
            if (state == TrackedCollection.ResolvedState.NOT_RESOLVED) {
                state = TrackedCollection.ResolvedState.DISCONNECTED_NOT_RESOLVED;                
            } else if (makeReadOnly) {
                state = TrackedCollection.ResolvedState.DISCONNECTED_READ_ONLY;
            }
        }
        // Cleared last, because preRead above needs the owner to obtain the entity manager.
        owner = null;        
    }
}
