/*
 * First-level cache keyed by loid, plus change-tracking lists for one entity manager. Entries are
 * held through Reference objects made by the subclass's newReference and registered with a shared
 * ReferenceQueue, so a lookup can find an entry whose object is already gone. The subclass's
 * processQueue runs at the start of most operations and at the end of the flush, commit and
 * rollback cleanups. The dirty, inserted and removed lists drive afterFlush notifications. Commit,
 * rollback and clear notify every object still reachable through the map.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.foundation.LongToObjectMap;
import com.bralevo.jpa.spi.LoidToObjectMap;
import com.bralevo.jpa.spi.PersistenceCapable;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is the base class for obtaining 1st level cache in <code>EntityManager</code>.
 * We are keeping track of modified objects here.
 * <p/>
 * This class is not thread safe.
 */
public abstract class RefCacheBase implements LoidToObjectMap {

    /**
     * Maps loid to a reference; a non-null entry may still return null from get() once its
     * referent is cleared.
     */
    LongToObjectMap<Reference<PersistenceCapable>> map;
    List<PersistenceCapable> dirtyObjects;
    List<PersistenceCapable> insertedObjects;
    List<PersistenceCapable> removedObjects;
    /**
     * Objects queued for verification; cleared by commit, rollback and clear, but left intact by
     * clearAfterFlush.
     */
    HashSet<PersistenceCapable> toBeVerifiedObjects;
    ReferenceQueue referenceQueue;

    public RefCacheBase() {
        map = new LongToObjectMap<Reference<PersistenceCapable>>();
        dirtyObjects = new ArrayList<PersistenceCapable>();
        insertedObjects = new ArrayList<PersistenceCapable>();
        removedObjects = new ArrayList<PersistenceCapable>();
        toBeVerifiedObjects = new HashSet<PersistenceCapable>();
        referenceQueue = new ReferenceQueue();
    }

    /**
     * Add object to cache, overwriting an existing entry, and mark it as inserted.
     */
    @Override
    public void add(long loid, PersistenceCapable pc) {
        processQueue();
        // put and add overwrite any earlier entry for the same loid; only add also records the
        // object as inserted.
        map.put(loid, newReference(loid, pc, referenceQueue));
        insertedObjects.add(pc);
    }


    @Override
    public void put(long loid, PersistenceCapable pc) {
        processQueue();
        map.put(loid, newReference(loid, pc, referenceQueue));
    }

    /**
     * Remove object that is represented by its id from cache.
     */
    @Override
    public void evict(PersistenceCapable pc) {
        long loid = pc._vjpaGetId();
        evict(loid);
    }

    @Override
    public void evict(long loid) {
        // Only the map entry is dropped; the object stays in any change list it was added to.
        map.remove(loid);
    }


    /**
     * Get persistent object while we know it's id.
     */
    @Override
    public PersistenceCapable get(long loid) {
        processQueue();
        Reference<PersistenceCapable> pc = map.get(loid);
        // Returns null both when the loid is unknown and when its referent has been cleared.
        return pc == null ? null : pc.get();
    }

    /**
     * Clear all modified lists and reset all flags for modified objects in map.
     */
    @Override
    public void clearAfterFlush() {
        // Each object in the three lists is told afterFlush. An object present twice in a list, or
        // in several lists, is notified once per occurrence.
        for (PersistenceCapable pc : dirtyObjects) {
            ((StateManagerImpl) pc._vjpaGetStateManager()).afterFlush();
        }
        for (PersistenceCapable pc : insertedObjects) {
            ((StateManagerImpl) pc._vjpaGetStateManager()).afterFlush();
        }
        for (PersistenceCapable pc : removedObjects) {
            ((StateManagerImpl) pc._vjpaGetStateManager()).afterFlush();
        }
        dirtyObjects.clear();
        insertedObjects.clear();
        removedObjects.clear();
        processQueue();
    }

    /**
     * Notify all cached objects that the transaction was committed.
     */
    @Override
    public void clearAfterCommit() {
        clearLists();
        // Iterates a snapshot array of the references, so map changes made during the callbacks do
        // not change which entries are visited. Cleared references are skipped.
        Reference<PersistenceCapable>[] references = map.valuesToArray(new Reference[map.size()]);
        for (Reference<PersistenceCapable> ref : references) {
            PersistenceCapable pc = ref.get();
            if(pc!=null) {
                ((StateManagerImpl) pc._vjpaGetStateManager()).afterCommit();
            }
        }
        processQueue();
    }

    /**
     * Notify all cached objects that the transaction was rolled back.
     */
    @Override
    public void clearAfterRollback() {
        clearLists();
        Reference<PersistenceCapable>[] references = map.valuesToArray(new Reference[map.size()]);
        for (Reference<PersistenceCapable> ref : references) {
            PersistenceCapable pc = ref.get();
            if(pc!=null) {
                ((StateManagerImpl) pc._vjpaGetStateManager()).afterRollback();
            }            
        }
        processQueue();
    }

    @Override
    public void clearAfterClear() {
        // Unlike commit and rollback, processQueue is not called, because the map is emptied right
        // after the reachable objects are detached.
        clearLists();
        Reference<PersistenceCapable>[] references = map.valuesToArray(new Reference[map.size()]);
        for (Reference<PersistenceCapable> ref : references) {
            PersistenceCapable pc = ref.get();
            if(pc!=null) {
                ((StateManagerImpl) pc._vjpaGetStateManager()).detach();
            }
        }
        map.clear();
    }

    private void clearLists() {
        dirtyObjects.clear();
        insertedObjects.clear();
        removedObjects.clear();
        toBeVerifiedObjects.clear();
    }

    @Override
    public void addToDirtyObjects(PersistenceCapable pc) {
        processQueue();
        // Marking an object dirty takes it out of the to-be-verified set. ArrayList add does not
        // check for duplicates, so repeated calls list it again.
        dirtyObjects.add(pc);
        toBeVerifiedObjects.remove(pc);
    }

    @Override
    public void addToInsertedObjects(PersistenceCapable pc) {
        processQueue();
        insertedObjects.add(pc);
    }

    @Override
    public void addToRemovedObjects(PersistenceCapable pc) {
        processQueue();
        removedObjects.add(pc);
    }

    @Override
    public void addToToBeVerifiedObjects(PersistenceCapable pc) {
        processQueue();
        toBeVerifiedObjects.add(pc);
    }

    @Override
    public List<PersistenceCapable> getInsertedObjects() {
        // These getters return the live collections, not copies, so callers' changes affect the
        // cache.
        return insertedObjects;
    }

    @Override
    public List<PersistenceCapable> getDirtyObjects() {
        return dirtyObjects;
    }

    @Override
    public List<PersistenceCapable> getRemovedObjects() {
        return removedObjects;
    }

    @Override
    public Set<PersistenceCapable> getToBeVerifiedObjects() {
        return toBeVerifiedObjects;
    }

    @Override
    public void removeFromInsertedObjects(PersistenceCapable pc) {
        // List.remove drops only the first occurrence of a duplicated object.
        insertedObjects.remove(pc);
    }

    @Override
    public void removeFromDirtyObjects(PersistenceCapable pc) {
        dirtyObjects.remove(pc);
    }

    @Override
    public void removeFromRemovedObjects(PersistenceCapable pc) {
        removedObjects.remove(pc);
    }

    @Override
    public int size() {
        processQueue();
        return map.size();
    }

    /**
     * Subclass hook called at the start of get, put, add, size and the addTo methods, and at the
     * end of the flush, commit and rollback cleanups.
     */
    protected abstract void processQueue();

    /**
     * @return number of dirty, inserted and removed objects
     */
    @Override
    public int getNumModifiedObjects() {
        // The to-be-verified set is not counted. For example, 2 dirty, 1 inserted and 0 removed
        // gives 3.
        return dirtyObjects.size() + insertedObjects.size() + removedObjects.size();
    }


    /**
     * Creates the reference stored in the map for pc and registers it with queue; the reference
     * kind is up to the subclass.
     */
    protected abstract Reference<PersistenceCapable> newReference(long loid, PersistenceCapable pc, ReferenceQueue queue);

}
