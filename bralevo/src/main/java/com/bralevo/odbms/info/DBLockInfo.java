package com.bralevo.odbms.info;

import com.bralevo.odbms.DatastoreLoid;

import java.io.Serializable;

/**
 * One lock held or awaited on the server, as listed by an activity query.
 */
public final class DBLockInfo implements Serializable {

    private final long _loid;
    private final long _transactionId;
    private final int _mode;

    /**
     * @param loid          locked object
     * @param transactionId transaction holding or waiting for the lock
     * @param mode          lock mode, as DataStoreLockMode.LOCK
     */
    public DBLockInfo(long loid, long transactionId, int mode) {
        _loid = loid;
        _transactionId = transactionId;
        _mode = mode;
    }

    public long getLoid() {
        return _loid;
    }

    public long getTransactionId() {
        return _transactionId;
    }

    public int getMode() {
        return _mode;
    }

    public String toString() {
        return "Lock " + _mode + " on " + DatastoreLoid.asString(_loid) + " by transaction "
                + DatastoreLoid.asString(_transactionId);
    }
}
