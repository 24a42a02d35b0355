package com.bralevo.jpa.spi;

import java.util.List;
import java.util.Set;

/**
 * This map is to be able to:
 *
 * - Associate loid with a PersistenceCapable uniquely a.k.a L1 Cache
 * - Keep track of received changes from PersistenceCapable objects
 *
 * When an PersistenceCapable is created, added to this PC to the L1 Cache
 *
 * When an PersistenceCapable is modified, it should be determined what type of modification it should
 * be categorized (insertion/modification/deletion) and then inserted into the corresponding list.
 * Note that insertion and deletion may happen at the same time, essentially is for tracking the
 * life cycle of PersistenceCapables.
 *
 * When an PersistenceCapable must be clear it should be removed from all its lists (insertion/deletion/modification) and
 * from the L1 Cache as well.
 *
 * When an empty hollow element is required it is necessary to determine whether to retrieve it from the Bralevo backend
 * or can be obtained locally from it current live instance of itself (L1 Cache)
 *
 */
public interface LoidToObjectMap {

    /**
     * Map an loid to an PersistenceCapable
     * @param loid loid
     * @param persistenceCapable  PersistenceCapable
     */
    void add(long loid, PersistenceCapable persistenceCapable);

    /**
     * This method gets called before commit last flush statement is not yet is issues in Bralevo.
     * So the current form maps the PCs will suffice
     */
    void put(long loid, PersistenceCapable persistenceCapable);


    /**
     * Evict an PersistenceCapable
     * @param persistenceCapable
     */
    void evict(PersistenceCapable persistenceCapable);

    /**
     * Evict an PersistenceCapable by loid
     * @param loid
     */
    void evict(long loid);

    /**
     * Add a PersistenceCapable to the inserted objects
     * @param persistenceCapable  PersistenceCapable
     */
    void addToInsertedObjects(PersistenceCapable persistenceCapable);

    /**
     * Add a PersistenceCapable to the modifications objects
     * @param persistenceCapable  PersistenceCapable
     */
    void addToDirtyObjects(PersistenceCapable persistenceCapable);

    /**
     * Add a PersistenceCapable to the removed objects
     * @param persistenceCapable  PersistenceCapable
     */
    void addToRemovedObjects(PersistenceCapable persistenceCapable);

    /**
     * Add a PersistenceCapable to the Verifyobjects. This is oonly necessary for strict mode.
     * @param persistenceCapable  PersistenceCapable
     */
    void addToToBeVerifiedObjects(PersistenceCapable persistenceCapable);

    /**
     * Obtain the PersistenceCapable for an given loid from the L1 cache if existing
     * @param loid LOID
     * @return the PersistenceCapable
     */
    PersistenceCapable get(long loid);

    /**
     * Clear internal collections of objected changed after and during FLUSH
     */
    void clearAfterFlush();

    /**
     * Clear internal collections of objected changed after COMMIT success
     * Objects etc are not removed
     */
    void clearAfterCommit();

    /**
     * Clear internal collections of objected changed after ROLLBACK success
     */
    void clearAfterRollback();

    /**
     * Clear internal collections of objects.
     * Note that inserted objects might NOT be inserted in reality (depends on the entity state)
     */
    void clearAfterClear();

    /**
     * Obtains the PersistenceCapable list of inserted objects
     */
    List<PersistenceCapable> getInsertedObjects();

    /**
     * Obtains the PersistenceCapable of dirty objects
     */
    List<PersistenceCapable> getDirtyObjects();

    /**
     * Obtains the PersistenceCapablee of removed objects
     */
    List<PersistenceCapable> getRemovedObjects();

    /**
     * Returns all fetched objects for mode deferred and strict
     * @return list of PersistenceCapable
     */
    Set<PersistenceCapable> getToBeVerifiedObjects();

    /**
     * Accessors to remove from list some objects that where manually persisted/dirty checked/
     * removed like a FLUSH (QUERY) or SYNCHRONIZED (TRANSACTION)
     * @param persistenceCapable
     */
    void removeFromInsertedObjects(PersistenceCapable persistenceCapable);

    /*
     * Accessors to remove from list some objects that where manually persisted/dirty checked/
     * removed like a FLUSH (QUERY) or SYNCHRONIZED (TRANSACTION)
     * @param persistenceCapable
     */
    void removeFromDirtyObjects(PersistenceCapable persistenceCapable);

    /**
     * Accessors to remove from list some objects that where manually persisted/modified/
     * removed like a FLUSH (QUERY) or SYNCHRONIZED (TRANSACTION)
     * @param persistenceCapable
     */
    void removeFromRemovedObjects(PersistenceCapable persistenceCapable);

    /**
     * Returns the  current amount of entities in the loid/persistence capable maps.
     */
    int size();

    /**
     * @return Returns the number of modified objects
     */
    int getNumModifiedObjects();
}
