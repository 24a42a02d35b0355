/*
 * Holds a set attribute of a managed entity that can stay unloaded, as a set of entity ids, until
 * its elements are needed. Reads go through preRead, which fetches the entities through the
 * ResolveHelper and fills the HashSet. Writes go through preWrite, which loads the set and then
 * marks the owning attribute dirty. When equalsById is set and the set is still unloaded,
 * membership tests and changes work on the ids alone, so adding, removing or testing entities
 * needs no load. The state field decides which path runs and what a disconnected set may do.
 */
package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.core.collection.CollectionConverter;
import com.bralevo.jpa.core.collection.LoidAwareCollection;
import com.bralevo.jpa.foundation.LongSet;
import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.spi.StateManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Spliterator;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

public class TrackedHashSet extends HashSet<Object> implements LoidAwareCollection, OptimizableTrackedCollection, Serializable {
    private static final long serialVersionUID = 7544501913914241813L;

    /**
     * Moves from NOT_RESOLVED through RESOLVING to RESOLVED while loading; disconnect and
     * serialization can set the disconnected states.
     */
    private TrackedCollection.ResolvedState state;
    /**
     * Ids of the unloaded entities; null once loaded, after disconnect, or when the set was built
     * from element values.
     */
    private LongSet loids;
    private StateManager owner;
    private final int absAttrNo;
    private final ResolveHelper resolveHelper;
    /**
     * When true, elements count as equal if their entity ids match, which lets the unloaded paths
     * work on ids.
     */
    private final boolean equalsById;

    public TrackedHashSet(StateManager owner, int absAttrNo, Object values, AttributeMetaData.Category category, boolean equalsById, ResolveHelper resolveHelper) {
        this.owner = owner;
        this.absAttrNo = absAttrNo;
        this.resolveHelper = resolveHelper;
        this.equalsById = equalsById;

        // For reference collections the values arrive as an id array and stay unloaded; otherwise
        // they are the elements themselves, added directly under RESOLVING so nothing is tracked.
        if (category == AttributeMetaData.Category.COLLECTION_REFERENCES) {
            this.loids = new LongSet();
            this.loids.addAll((long[]) values);
            state = ResolvedState.NOT_RESOLVED;
        } else {
            state = ResolvedState.RESOLVING;

            Object[] vals = (Object[]) values;
            for (int i = 0; i < vals.length; i++) {
                super.add(vals[i]);
            }

            state = ResolvedState.RESOLVED;
        }
    }

    public TrackedHashSet(StateManager owner, int absAttrNo, Collection<?> col, ResolveHelper resolveHelper) {
        // equalsById and state are set before addAll because AbstractCollection.addAll calls the
        // overridden add, which reads equalsById and then preWrite; under RESOLVING, preWrite
        // returns at once, and owner is still null during the copy.
        this.equalsById = false;
        this.resolveHelper = resolveHelper;
        state = ResolvedState.RESOLVING;
        super.addAll(col);
        this.owner = owner;
        this.absAttrNo = absAttrNo;
        state = ResolvedState.RESOLVED;
    }

    public boolean isResolved() {
        return state == ResolvedState.RESOLVED || state == ResolvedState.DISCONNECTED_READ_ONLY;
    }

    public long[] getUnresolvedLoids() {
        // Returns the held ids as an array, or null when none are held, for example after loading.
        return loids == null ? null : loids.toArray();
    }

    public void preWrite() {
        if (state == ResolvedState.DISCONNECTED_NOT_RESOLVED) {
            throw new PersistenceException("Changing map/collection elements of disconnected" +
                    " entities not allowed.");
        } else if (state == ResolvedState.DISCONNECTED_READ_ONLY) {
            throw new PersistenceException("This map/collection is disconnected from it's" +
                    " entity, access it through the field/property of the entity directly");
        }
        // RESOLVING means the set is filling itself, so the change is not tracked.
        if (state == ResolvedState.RESOLVING) return;
        // Without an owner, as after disconnect or clone, the write goes ahead untracked;
        // otherwise the set is loaded before the attribute is marked dirty.
        if (owner != null) {
            preRead();
            owner.markDirty(absAttrNo);
        }
    }

    private void preRead() {
        preRead(LockModeType.NONE);
    }

    public void preRead(LockModeType lockMode) {
        if (state == ResolvedState.DISCONNECTED_NOT_RESOLVED) {
            throw new PersistenceException("Accessing elements of unresolved disconnected" +
                    " map/collection not allowed.");
        }
        if (state == ResolvedState.NOT_RESOLVED) {
            // RESOLVING is set before fetching, so a call back into this set during the read does
            // not start a second load.
            state = ResolvedState.RESOLVING;

            if (loids != null) {
                PersistenceCapable[] pcs;
                try {
                    pcs = resolveHelper.read(loids.toArray(), owner.getEntityManager(), false, lockMode);
                } catch (RuntimeException | Error e) {
                    // On failure the state returns to NOT_RESOLVED with the ids kept, so a later
                    // access retries the load.
                    state = ResolvedState.NOT_RESOLVED;
                    throw e;
                }
                for (int i = 0; i < pcs.length; i++) {
                    // super.add bypasses the overridden add, so loaded entities are not treated as
                    // new changes.
                    super.add(pcs[i]);
                }
                // Dropping the ids ends the unloaded paths, since canApplyUnresolved requires
                // them.
                loids = null;
            }

            state = ResolvedState.RESOLVED;
        }
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        ResolvedState saved = state;
        // Any state other than loaded or read-only disconnected is written as
        // DISCONNECTED_NOT_RESOLVED, so the deserialized copy rejects access instead of trying to
        // load; the finally block restores this instance.
        if (state != ResolvedState.RESOLVED && state != ResolvedState.DISCONNECTED_READ_ONLY) {
            state = ResolvedState.DISCONNECTED_NOT_RESOLVED;
        }
        try {
            s.defaultWriteObject();
        } finally {
            state = saved;
        }
    }

    public boolean add(Object o) {
        // Unloaded id-compared sets record the new element's id without loading.
        if (canApplyEqualsById()) {
            return addEqualsById(o);
        } else {
            preWrite();
            return super.add(o);
        }
    }

    public boolean addAll(Collection<?> c) {
        if (canApplyEqualsById()) {
            boolean modified = false;
            for (Object object : c) {
                // The call comes first so every element is added even after an earlier one has
                // already changed the set.
                modified = addEqualsById(object) || modified;
            }
            return modified;
        } else {
            preWrite();
            return super.addAll(c);
        }
    }

    public void clear() {
        // Clearing an unloaded set only empties the id set and marks the attribute dirty, whatever
        // equalsById is.
        if (canApplyUnresolved()) {
            loids.clear();
            owner.markDirty(absAttrNo);
        } else {
            preWrite();
            super.clear();
        }
    }

    public boolean contains(Object o) {
        if (canApplyEqualsById()) {
            // Compared by id without loading; an object that is not PersistenceCapable is looked
            // up as id 0.
            return loids.contains(loid(o));
        } else {
            preRead();
            return super.contains(o);
        }
    }

    public boolean containsAll(Collection<?> c) {
        if (canApplyEqualsById()) {
            // When the other collection is also id-compared and exposes its ids, they are checked
            // in one call instead of element by element.
            if (c instanceof LoidAwareCollection && c instanceof OptimizableTrackedCollection &&
                    ((OptimizableTrackedCollection)c).equalsById()) {

                // both collections' items compared only by loid
                long[] otherLoids = ((LoidAwareCollection)c).getLoids();
                return loids.containsAll(otherLoids);
            }
            for (Object elt : c) {
                if (!loids.contains(loid(elt))) {
                    return false;
                }
            }
            return true;
        } else {
            preRead();

            return super.containsAll(c);
        }
    }

    public boolean isEmpty() {
        if (canApplyUnresolved()) {
            return loids.isEmpty();
        } else {
            preRead();

            return super.isEmpty();
        }
    }

    public Iterator<Object> iterator() {
        preRead();

        // Iteration needs the loaded elements; the HashSet iterator is wrapped together with this
        // set.
        return new TrackedIterator(this, super.iterator());
    }

    public boolean remove(Object o) {
        if (canApplyEqualsById()) {
            long loid = loid(o);
            // Marks the attribute dirty only when the id was present: with ids {5, 7}, removing an
            // entity with id 9 returns false and leaves the attribute clean.
            boolean res = loids.contains(loid);
            if (res) {
                loids.remove(loid);
                owner.markDirty(absAttrNo);
            }
            return res;
        } else {
            preWrite();

            return super.remove(o);
        }
    }

    public boolean removeAll(Collection<?> c) {
        if (canApplyEqualsById()) {
            boolean removedAny = false;
            for (Object elt : c) {
                // remove is called first so every element is processed; each removal marks the
                // attribute dirty on its own.
                removedAny = remove(elt) || removedAny;
            }
            return removedAny;
        } else {
            preWrite();
            return super.removeAll(c);
        }
    }

    public boolean retainAll(Collection<?> c) {
        if (canApplyEqualsById()) {
            if (c instanceof LoidAwareCollection && c instanceof OptimizableTrackedCollection &&
                    ((OptimizableTrackedCollection)c).equalsById()) {

                // both collections' items compared only by loid
                long[] otherLoids = ((LoidAwareCollection)c).getLoids();
                boolean retainedChanged = loids.retainAll(otherLoids);
                if (retainedChanged) {
                    owner.markDirty(absAttrNo);
                }
                return retainedChanged;
            } else {
                // The other collection's ids are gathered first: with held ids {1, 2, 3} and c
                // holding the entity with id 2, ids 1 and 3 are removed, true is returned and the
                // attribute is marked dirty once.
                LongSet cLoids = new LongSet();
                for (Object elt : c) {
                    cLoids.add(loid(elt));
                }
                boolean removedAny = false;
                for (long curLoid : loids.toArray()) {
                    if (!cLoids.contains(curLoid)) {
                        loids.remove(curLoid);
                        removedAny = true;
                    }
                }

                if (removedAny) {
                    owner.markDirty(absAttrNo);
                }

                return removedAny;
            }
        } else {
            preWrite();

            return super.retainAll(c);
        }
    }

    public int size() {
        // Size and emptiness of an unloaded set are taken from the ids, whatever equalsById is, so
        // no load happens.
        if (canApplyUnresolved()) {
            return loids.size();
        } else {
            preRead();

            return super.size();
        }
    }

    public Object[] toArray() {
        // toArray, toString, equals, spliterator and hashCode all load the set first so they see
        // every element.
        preRead();

        return super.toArray();
    }

    public Object[] toArray(Object[] a) {
        preRead();

        return super.toArray(a);
    }

    public String toString() {
        preRead();

        return super.toString();
    }

    public boolean equals(Object o) {
        preRead();

        return super.equals(o);
    }

    public Spliterator<Object> spliterator() {
        preRead();
        return super.spliterator();
    }

    public int hashCode() {
        preRead();

        return super.hashCode();
    }

    public Object clone() {
        preRead();

        // The clone is made after loading, so it carries elements rather than ids; with its owner
        // cleared, its writes are not tracked against the entity.
        TrackedHashSet result = (TrackedHashSet) super.clone();
        result.owner = null; // Make sure we don't belong to anyone any more

        return result;
    }

    /**
     * @see TrackedCollection#disconnect(boolean resolve, boolean makeReadOnly) 
     */
    public void disconnect(boolean resolve, boolean makeReadOnly) {
        // Resolving loads an unloaded set first. Otherwise the ids are dropped, and an unloaded
        // set becomes DISCONNECTED_NOT_RESOLVED, a loaded one becomes DISCONNECTED_READ_ONLY only
        // when makeReadOnly is set, and any other state is kept.
        if (resolve) {
            preRead();
        } else {
            loids = null;
            if (state == ResolvedState.NOT_RESOLVED) {
                state = ResolvedState.DISCONNECTED_NOT_RESOLVED;
            } else if (makeReadOnly) {
                state = ResolvedState.DISCONNECTED_READ_ONLY;
            }
        }
        // With no owner, later writes are either rejected by a disconnected state or go ahead
        // untracked.
        owner = null;
    }

    public boolean equalsById() {
        return equalsById;
    }

    public long[] getLoids() {
        // Unloaded id-compared sets answer from their ids; otherwise the ids are derived from this
        // collection by CollectionConverter.
        if (canApplyEqualsById()) {
            return loids.toArray();
        } else {
            return CollectionConverter.getLoids(this);
        }
    }

    private boolean canApplyEqualsById() {
        return equalsById && canApplyUnresolved();
    }

    private boolean canApplyUnresolved() {
        return state == ResolvedState.NOT_RESOLVED && loids != null;
    }

    private boolean addEqualsById(Object o) {
        // With ids {5, 7}, adding an entity with id 7 returns false and leaves the attribute
        // clean, while one with id 0 is first persisted, then its id is read again, added, and the
        // attribute is marked dirty.
        long loid = forcedLoid(o);
        if (loids.contains(loid)) {
            return false;
        }
        loids.add(loid);
        owner.markDirty(absAttrNo);
        return true;
    }

    private long loid(Object obj) {
        if (!(obj instanceof PersistenceCapable)) {
            // Non-entities map to id 0.
            return 0;
        }
        return ((PersistenceCapable) obj)._vjpaGetId();
    }

    private long forcedLoid(Object obj) {
        if (!(obj instanceof PersistenceCapable)) {
            return 0;
        }
        PersistenceCapable pc = (PersistenceCapable) obj;
        // An id of 0 triggers persist through the owner's entity manager before the id is read
        // again.
        if (pc._vjpaGetId() == 0) {
            ((EntityManager) owner.getEntityManager()).persist(obj);
        }
        return pc._vjpaGetId();
    }
}
