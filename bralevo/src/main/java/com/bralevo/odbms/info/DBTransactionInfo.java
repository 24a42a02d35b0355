/*
 * Immutable record of one server transaction, holding its id, numeric state, name and owning
 * session exactly as the constructor received them.
 */
package com.bralevo.odbms.info;

import com.bralevo.odbms.DatastoreLoid;

import java.io.Serializable;

/**
 * One transaction on the server, as listed by an activity query.
 */
public final class DBTransactionInfo implements Serializable {

    private final long _transactionId;
    private final int _state;
    private final String _name;
    private final String _sessionName;

    public DBTransactionInfo(long transactionId, int state, String name, String sessionName) {
        _transactionId = transactionId;
        _state = state;
        _name = name;
        _sessionName = sessionName;
    }

    public long getTransactionId() {
        return _transactionId;
    }

    public int getState() {
        return _state;
    }

    public String getName() {
        return _name;
    }

    public String getSessionName() {
        return _sessionName;
    }

    /**
     * The id goes through DatastoreLoid.asString, the form DBLockInfo also uses for its
     * transaction id, so a lock line can be matched to its transaction line by that text; the
     * state is printed as a raw number.
     */
    public String toString() {
        return "Transaction " + DatastoreLoid.asString(_transactionId) + " (" + _name + ") state "
                + _state + " in session " + _sessionName;
    }
}
