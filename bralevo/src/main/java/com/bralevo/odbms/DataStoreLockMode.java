package com.bralevo.odbms;

/**
 * Lock mode for reads, locks and queries. LOCK is the lock type sent to the server; 0 means no
 * lock.
 */
public enum DataStoreLockMode {
    /**
     * No lock.
     */
    NOLOCK((short) 0),
    /**
     * Intention read lock.
     */
    IRLOCK((short) 1),
    /**
     * Read lock.
     */
    RLOCK((short) 2),
    /**
     * Write lock.
     */
    WLOCK((short) 3);

    public final short LOCK;

    private DataStoreLockMode(short lock) {
        LOCK = lock;
    }
}
