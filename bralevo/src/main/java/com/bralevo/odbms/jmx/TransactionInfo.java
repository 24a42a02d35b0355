/*
 * Holds the facts found for one recovered transaction: its id, the state found for it, whether it
 * is XA, and its database, all fixed at construction.
 */
package com.bralevo.odbms.jmx;

import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatastoreLoid;

/**
 * Information on one recovered transaction.
 */
public class TransactionInfo {

    public enum State {
        UNKNOWN,
        DONE,
        COMMIT1,
        COMMIT2,
        ABORT
    }

    private final State state;
    private final long txnId;
    private final boolean isXA;
    private final Database database;

    public TransactionInfo(Database db, long txnId, State state, boolean isXA) {
        this.state = state;
        this.txnId = txnId;
        this.isXA = isXA;
        database = db;
    }

    public boolean isXA() {
        return isXA;
    }

    public State getFoundState() {
        return state;
    }

    public long getTransactionId() {
        return txnId;
    }

    /**
     * Formats the id through DatastoreLoid.asString and shows the database through its own
     * toString.
     */
    public String toString() {
        return "Transaction " + DatastoreLoid.asString(txnId) + ": " + state + " in database " + database;
    }
}
