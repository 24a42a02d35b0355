/*
 * Wraps an ArrayList for a persistent collection attribute so that the owning entity learns of
 * changes and reference elements are loaded only on first use. A list of references starts as an
 * array of entity ids in the NOT_RESOLVED state. The overridden reading methods first call
 * preRead, which resolves the ids through the ResolveHelper and appends the entities. The changing
 * methods call preWrite, which also loads and then marks the owner's attribute dirty. disconnect
 * detaches the list from its owner, and serialization writes an unloaded list as disconnected.
 */
package com.bralevo.jpa.core.tracked;

import static com.bralevo.jpa.core.tracked.TrackedCollection.ResolvedState.*;

import com.bralevo.jpa.metadata.AttributeMetaData.Category;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.spi.StateManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

public class TrackedArrayList extends ArrayList<Object> implements TrackedCollection, Serializable {

    private static final long serialVersionUID = -8797701284796836016L;

    /**
     * Drives lazy loading: NOT_RESOLVED holds only ids, RESOLVING guards the copy, RESOLVED holds
     * entities, and the disconnected states make preRead and preWrite reject access.
     */
    private ResolvedState state;
    /**
     * Entity ids still to load; null once loaded, after disconnect, or for lists built from
     * values.
     */
    private long[] loids;
    private StateManager owner;  // can be null if sm has been disconnected
    private final int absAttrNo;
    private final ResolveHelper resolveHelper;

    /**
     * @param values either an LOID array or a component object array.
     */
    public TrackedArrayList(StateManager owner, int absAttrNo, Object values,
                            Category category, ResolveHelper resolveHelper) {
        this.owner = owner;
        this.absAttrNo = absAttrNo;
        this.resolveHelper = resolveHelper;
        // Only COLLECTION_REFERENCES keeps the values as a long[] of ids to load later; any other
        // category must pass an Object[], which is copied in at once through the inherited add.
        if (category == Category.COLLECTION_REFERENCES) {
            this.loids = (long[]) values;
            state = NOT_RESOLVED;
        } else {
            state = RESOLVING;
            final Object[] vals = (Object[]) values;
            for (int i = 0; i < vals.length; i++) {
                super.add(vals[i]);
            }
            state = RESOLVED;
        }
    }

    public TrackedArrayList(
            StateManager owner, int absAttrNo, Collection<?> col, ResolveHelper resolveHelper) {
        this.resolveHelper = resolveHelper;
        state = RESOLVING;
        // The list is RESOLVED from the start and keeps no ids.
        super.addAll(col);
        this.owner = owner;
        this.absAttrNo = absAttrNo;
        state = RESOLVED;
    }

    public boolean isResolved() {
        // A read-only disconnected list still counts as loaded, since it is only set after the
        // elements are in place.
        return state == RESOLVED || state == DISCONNECTED_READ_ONLY;
    }

    public long[] getUnresolvedLoids() {
        // Null once the ids have been loaded or dropped.
        return loids;
    }

    public void preWrite() {
        // Throws on disconnected lists; otherwise it loads and marks dirty, unless the list is
        // loading or has no owner.
        if (state == DISCONNECTED_NOT_RESOLVED) {
            throw new PersistenceException(
                    "Changing map/collection elements of disconnected entities not allowed.");
        }
        if (state == DISCONNECTED_READ_ONLY) {
            throw new PersistenceException("This map/collection is disconnected from it's entity, access it through the field/property of the entity directly");
        }
        if (state != RESOLVING && owner != null) { // not called while resolving and still connected?
            preRead();
            owner.markDirty(absAttrNo);
        }
    }

    private void preRead() {
        preRead(LockModeType.NONE);
    }

    public void preRead(LockModeType lockMode) {
        if (state == DISCONNECTED_NOT_RESOLVED) {
            throw new PersistenceException(
                    "Accessing elements of unresolved disconnected map/collection not allowed.");
        }
        if (state == NOT_RESOLVED) {
            state = RESOLVING;
            if (loids != null) {
                PersistenceCapable[] pcs;
                // Only the read is guarded: on any RuntimeException or Error the state returns to
                // NOT_RESOLVED with loids kept, so a later call retries.
                try {
                    pcs = resolveHelper.read(loids, owner.getEntityManager(), false, lockMode);
                } catch (RuntimeException | Error e) {
                    state = NOT_RESOLVED;
                    throw e;
                }
                // Uses the inherited ensureCapacity and add, skipping this class's overrides,
                // which call preRead and preWrite.
                super.ensureCapacity(loids.length);
                for (int i = 0; i < pcs.length; i++) {
                    super.add(pcs[i]);
                }
                // Cleared only after all entities are appended, so getUnresolvedLoids then gives
                // null.
                this.loids = null;
            }
            state = RESOLVED;
        }
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        // A list that is not loaded is written as DISCONNECTED_NOT_RESOLVED, while this instance
        // keeps its own state. Element access on the deserialized list then throws instead of
        // resolving without an owner.
        ResolvedState saved = state;
        if( !isResolved() )
            state = TrackedCollection.ResolvedState.DISCONNECTED_NOT_RESOLVED;
        try {
            s.defaultWriteObject();
        } finally {
            // Restores the saved state whether or not defaultWriteObject throws.
            state = saved;
        }
    }

    public boolean add(Object o) {
        // Each changing method calls preWrite before the inherited change, so the ids are loaded
        // and the owner is marked dirty first.
        preWrite();
        return super.add(o);
    }

    public void add(int index, Object element) {
        preWrite();
        super.add(index, element);
    }

    public boolean addAll(Collection<?> c) {
        preWrite();
        return super.addAll(c);
    }

    public boolean addAll(int index, Collection<?> c) {
        preWrite();
        return super.addAll(index, c);
    }

    public void clear() {
        preWrite();
        super.clear();
    }

    public boolean contains(Object o) {
        // Each reading method calls preRead first; an unloaded list holds nothing in the inherited
        // storage and would otherwise look empty.
        preRead();
        return super.contains(o);
    }

    public boolean containsAll(Collection<?> c) {
        preRead();
        return super.containsAll(c);
    }

    public void ensureCapacity(int minCapacity) {
        preRead();
        super.ensureCapacity(minCapacity);
    }

    public Object get(int index) {
        preRead();
        return super.get(index);
    }

    public int indexOf(Object o) {
        preRead();
        return super.indexOf(o);
    }

    public boolean isEmpty() {
        preRead();
        return super.isEmpty();
    }

    public Iterator<Object> iterator() {
        preRead();
        // Wrapped together with this list in TrackedIterator, as listIterator and subList are in
        // their own wrappers.
        return new TrackedIterator(this, super.iterator());
    }

    public int lastIndexOf(Object o) {
        preRead();
        return super.lastIndexOf(o);
    }

    public ListIterator<Object> listIterator() {
        preRead();
        return new TrackedListIterator(this, super.listIterator());
    }

    public ListIterator<Object> listIterator(int index) {
        preRead();
        return new TrackedListIterator(this, super.listIterator(index));
    }

    public boolean remove(Object o) {
        preWrite();
        return super.remove(o);
    }

    public Object remove(int index) {
        preWrite();
        return super.remove(index);
    }

    public boolean removeAll(Collection<?> c) {
        preWrite();
        return super.removeAll(c);
    }

    public boolean retainAll(Collection<?> c) {
        preWrite();
        return super.retainAll(c);
    }

    public Object set(int index, Object element) {
        preWrite();
        return super.set(index, element);
    }

    public int size() {
        // Loads the list just to count it, unlike the map variants, which count the stored ids.
        preRead();
        return super.size();
    }

    public List<Object> subList(int fromIndex, int toIndex) {
        preRead();
        return new TrackedSubList(this, super.subList(fromIndex, toIndex));
    }

    public Object[] toArray() {
        preRead();
        return super.toArray();
    }

    public Object[] toArray(Object[] a) {
        preRead();
        return super.toArray(a);
    }

    public void trimToSize() {
        preRead();
        super.trimToSize();
    }

    public String toString() {
        preRead();
        return super.toString();
    }

    public boolean equals(Object o) {
        // Equality and hash are computed over loaded entities, so comparing an unloaded list reads
        // it.
        preRead();
        return super.equals(o);
    }

    public void forEach(Consumer<? super Object> action) {
        preRead();
        super.forEach(action);
    }

    public Spliterator<Object> spliterator() {
        preRead();
        return super.spliterator();
    }

    public boolean removeIf(Predicate<? super Object> filter) {
        preWrite();
        return super.removeIf(filter);
    }

    public void replaceAll(UnaryOperator<Object> operator) {
        preWrite();
        super.replaceAll(operator);
    }

    public void sort(Comparator<? super Object> c) {
        preWrite();
        super.sort(c);
    }

    public int hashCode() {
        preRead();
        return super.hashCode();
    }

    public Object clone() {
        // Loads first so the copy holds entities instead of an ids array; the copy has no owner,
        // so preWrite on it neither loads nor marks dirty.
        preRead();
        TrackedArrayList result = (TrackedArrayList)super.clone();
        result.owner = null;
        return result;
    }

    public void disconnect(boolean resolve, boolean makeReadOnly) {
        if (resolve) {
            preRead();
        } else {
            // Without resolve the ids are dropped, and an unloaded list becomes
            // DISCONNECTED_NOT_RESOLVED, so any later read or write throws.
            loids = null;
            if (state == NOT_RESOLVED)
                state = DISCONNECTED_NOT_RESOLVED;
            else if(makeReadOnly)
                state = DISCONNECTED_READ_ONLY;
        }
        // Cleared last because preRead, in the resolve branch, needs the owner's entity manager.
        owner = null;
    }
}
