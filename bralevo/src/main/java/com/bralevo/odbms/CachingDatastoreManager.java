/*
 * Wraps a TestableDatastoreManager with an L2Cache of object bytes keyed by LOID. Unlocked reads
 * with no options are served from the cache when possible, and objects read from the datastore are
 * cached with the current transaction id. Writes and deletes are staged and applied to the cache
 * only after a commit succeeds. A failed commit or a rollback evicts the staged writes. Each begin
 * records the new transaction id and clears the staging.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.model.DatastoreObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CachingDatastoreManager extends DatastoreManagerAdapter {

    private final L2Cache cache;

    /**
     * Transaction id passed with each cache put; commit and rollback set it back to 0.
     */
    private long currentTxn;
    /**
     * Keyed by LOID, so a later write of the same object in the transaction replaces its staged
     * entry.
     */
    private Map<Long, L2CacheEntry> toBeWrittenAtCommit = new HashMap<Long, L2CacheEntry>();
    private List<Long> toBeEvictedAtCommit = new ArrayList<Long>();

    public CachingDatastoreManager(L2Cache cache, TestableDatastoreManager dm) {
        super(dm);
        this.cache = cache;
    }

    @Override
    public boolean readObject(DatastoreObject obj, DataStoreLockMode lock,
            short options) {

        // Any lock or non-zero option sends the read to the datastore instead.
        if (lock == DataStoreLockMode.NOLOCK && options == 0) {
            L2CacheEntry cachedObj = cache.get(obj.getLOID());
            if (cachedObj != null) {
                obj.resetAndInitialize(cachedObj.getSchemaClass(),
                        cachedObj.getDatastoreInfo(), cachedObj.getBytes());
                return true;
            }
        }
        boolean found = super.readObject(obj, lock, options);
        if (found) {
            // Objects found are cached even when the read took a lock.
            cache.put(new L2CacheEntry[] { createCacheEntry(obj) }, currentTxn);
        }
        return found;
    }

    @Override
    public GroupOperationResult groupReadObjects(DatastoreObject[] objs,
            DataStoreLockMode lock, short options, boolean byPassCache) {
        DatastoreObject[] notFoundInCache;
        // byPassCache skips both the cache lookup and the cache fill below.
        if (!byPassCache && lock == DataStoreLockMode.NOLOCK && options == 0) {
            ArrayList<DatastoreObject> notFound = null;
            for (int i = 0; i < objs.length; i++) {
                L2CacheEntry cachedObj = cache.get(objs[i].getLOID());
                if (cachedObj != null) {
                    objs[i].resetAndInitialize(cachedObj.getSchemaClass(),
                            cachedObj.getDatastoreInfo(), cachedObj.getBytes());
                } else {
                    if (notFound == null) {
                        notFound = new ArrayList<DatastoreObject>();
                    }
                    notFound.add(objs[i]);
                }
            }
            // Every object was filled from the cache, so null is returned, the same value the fill
            // step below treats as success.
            if (notFound == null || notFound.size() <= 0) {
                return null;
            }
            notFoundInCache = new DatastoreObject[notFound.size()];
            notFoundInCache = notFound.toArray(notFoundInCache);
        } else {
            notFoundInCache = objs;
        }
        GroupOperationResult result = super.groupReadObjects(notFoundInCache,
                lock, options, true);
        if (!byPassCache && result == null) {
            // The read objects are cached only when the group read returned null.
            L2CacheEntry[] newEntries = new L2CacheEntry[notFoundInCache.length];
            for (int i = 0; i < notFoundInCache.length; i++) {
                newEntries[i] = createCacheEntry(notFoundInCache[i]);
            }
            cache.put(newEntries, currentTxn);
        }
        return result;
    }

    @Override
    public GroupOperationResult groupWriteObjects(DatastoreObject[] objs,
            short options) {
        for (DatastoreObject dso : objs) {
            // Deleted objects are staged for eviction and writeable ones for caching; any other
            // object leaves the cache untouched.
            if (dso.isDeleted()) {
                // evict from the cache at commit
                toBeEvictedAtCommit.add(dso.getLOID());
            } else if (dso.isWriteable()) {
                // update the cache at commit
                toBeWrittenAtCommit.put(dso.getLOID(), createCacheEntry(dso));
            }
        }
        return super.groupWriteObjects(objs, options);
    }

    @Override
    public GroupOperationResult groupDeleteObjects(DatastoreObject[] objs,
            short options) {
        for (DatastoreObject dso : objs) {
            // evict from the cache at commit
            toBeEvictedAtCommit.add(dso.getLOID());
        }
        return super.groupDeleteObjects(objs, options);
    }

    private static L2CacheEntry createCacheEntry(DatastoreObject dso) {
        // duplicate() leaves the object's own position and limit untouched. The whole capacity is
        // copied whatever the limit, so capacity 64 with limit 40 still gives 64 bytes, held apart
        // from later buffer changes.
        ByteBuffer buffer = dso.getByteBuffer().duplicate();
        buffer.position(0);
        buffer.limit(buffer.capacity());
        byte[] bytes = new byte[buffer.capacity()];
        buffer.get(bytes);

        return new L2CacheEntry(dso.getLOID(), bytes, dso.getSchemaClass(),
                dso.getDatastoreInfo());
    }

    @Override
    public void beginTransaction() {
        super.beginTransaction();
        setCurrentTxn();
    }

    @Override
    public void beginTransaction(DatastoreInfo newCoordinatorDb) {
        super.beginTransaction(newCoordinatorDb);
        setCurrentTxn();
    }

    @Override
    public void beginTransaction(boolean force) {
        super.beginTransaction(force);
        setCurrentTxn();
    }

    /**
     * Runs after super.beginTransaction, so the id is the new transaction's, and staging left over
     * from an earlier transaction is dropped.
     */
    private final void setCurrentTxn() {
        currentTxn = super.getCurrentTxnId();
        toBeWrittenAtCommit.clear();
        toBeEvictedAtCommit.clear();
    }

    @Override
    public void commitTransaction() {
        // If the commit throws, success stays false, the finally block evicts staged writes, and
        // the exception still propagates.
        boolean success = false;
        try {
            super.commitTransaction();
            success = true;
        } finally {
            if (success) {
                handleCommit();
            } else {
                handleRollback();
            }
            currentTxn = 0;
        }
    }

    @Override
    public void commitTransaction(boolean force) {
        boolean success = false;
        try {
            super.commitTransaction(force);
            success = true;
        } finally {
            if (success) {
                handleCommit();
            } else {
                handleRollback();
            }
        }
    }

    @Override
    public void rollbackTransaction() {
        try {
            super.rollbackTransaction();
        } finally {
            // Eviction happens even when the delegate's rollback throws.
            handleRollback();
        }
    }

    private void handleCommit() {
        // Puts run before evictions, so an object both written and deleted in one transaction ends
        // up evicted.
        if (toBeWrittenAtCommit.size() > 0) {
            cache.put(
                    toBeWrittenAtCommit.values().toArray(
                            new L2CacheEntry[toBeWrittenAtCommit.size()]),
                    currentTxn);
        }
        if (toBeEvictedAtCommit.size() > 0) {
            cache.evict(toBeEvictedAtCommit.toArray(new Long[toBeEvictedAtCommit
                    .size()]));
        }
        currentTxn = 0;
    }

    /**
     * Staged evictions are simply dropped, because nothing was put into the cache for them.
     * Staging is cleared at the next begin, not here.
     */
    private void handleRollback() {
        // evict the writes that we tried, best to be safe
        cache.evict(toBeWrittenAtCommit.keySet().toArray(
                new Long[toBeWrittenAtCommit.size()]));
        currentTxn = 0;
    }

}
