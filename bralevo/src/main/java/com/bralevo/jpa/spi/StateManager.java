/*
 * Per-entity state holder behind a PersistenceCapable, covering field loading, dirty marking,
 * lifecycle transitions and state checks, plus timestamp, cascade id, datastore info and the
 * owning entity manager.
 */
package com.bralevo.jpa.spi;

import com.bralevo.odbms.DatastoreInfo;

import javax.persistence.spi.LoadState;

public interface StateManager {

    long NULL_LOID = 0L;
    int FLUSH_MASK = 64;
    int REINSERTED_MASK = 128;
    int TRANSIENT = 0;
    int DETACHED = 1;
    int HOLLOW = 2;
    int FILLED = 4;
    int INSERTED = 8;
    int DIRTY = 16;
    int REMOVED = 32;
    /**
     * Combined states are bit sums: REINSERTED 136 = REINSERTED_MASK 128 + INSERTED 8,
     * DIRTY_FLUSHED 80 = FLUSH_MASK 64 + DIRTY 16, REMOVED_FLUSHED 96 = 64 + 32, INSERTED_REMOVED
     * 40 = 8 + 32, REINSERTED_REMOVED 168 = 136 + 32.
     */
    int REINSERTED = 136;
    int DIRTY_FLUSHED = 80;
    int REMOVED_FLUSHED = 96;
    int INSERTED_REMOVED = 40;
    int REINSERTED_REMOVED = 168;

    void load();

    Object load(int field, Object orig);

    LoadState isLoaded(String persistentFieldName);

    void preSerialize();

    StateManager preClone(PersistenceCapable clone);

    boolean isResolved(int field);

    void markDirty(int field);

    void remove();

    void detach();

    void persist();

    boolean isInserted();

    boolean isRemoved();

    boolean isDetached();

    boolean isHollow();

    int getTimestamp();

    int getCascadeId();

    void setCascadeId(int cascadeId);

    DatastoreInfo getDatastoreInfo();

    InternalEntityManager getEntityManager();
}
