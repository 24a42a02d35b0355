package com.bralevo.odbms;

/**
 * Notified by a DatastoreManager around the completion of a transaction.
 */
public interface TransactionListener {

    /**
     * Called before the transaction is committed.
     */
    void beforeCompletion();

    /**
     * Called after the transaction completed.
     *
     * @param status 1 when it committed, 2 when it rolled back.
     */
    void afterCompletion(int status);
}
