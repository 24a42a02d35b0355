package com.bralevo.odbms.info;

import java.io.Serializable;

/**
 * Result of an activity query: the locks, transactions and sessions of a database. The arrays
 * may be the ones the caller passed for reuse; only the first getNumXxx() entries are valid.
 */
public final class DBActivityInfo implements Serializable {

    private final DBLockInfo[] _lockInfo;
    private final int _numLocks;
    private final DBTransactionInfo[] _transactionInfo;
    private final int _numTransactions;
    private final DBConnectInfo[] _connectInfo;
    private final int _numConnections;

    public DBActivityInfo(DBLockInfo[] lockInfo, int numLocks,
                          DBTransactionInfo[] transactionInfo, int numTransactions,
                          DBConnectInfo[] connectInfo, int numConnections) {
        _lockInfo = lockInfo;
        _numLocks = numLocks;
        _transactionInfo = transactionInfo;
        _numTransactions = numTransactions;
        _connectInfo = connectInfo;
        _numConnections = numConnections;
    }

    public DBLockInfo[] getLockInfo() {
        return _lockInfo;
    }

    public int getNumLocks() {
        return _numLocks;
    }

    public DBTransactionInfo[] getTransactionInfo() {
        return _transactionInfo;
    }

    public int getNumTransactions() {
        return _numTransactions;
    }

    public DBConnectInfo[] getConnectInfo() {
        return _connectInfo;
    }

    public int getNumConnections() {
        return _numConnections;
    }
}
