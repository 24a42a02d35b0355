package com.bralevo.odbms.net;

/**
 * Owner of a fail-over request. It is told when one of its two servers fails and reports which
 * servers are in use.
 */
public interface IRequestOwner {

    /**
     * @param primary                 true when the primary server failed, false for the replica
     * @param flushRepObjImmediately  change the rep object of the flushed object immediately
     * @param flushInSeparateTxn      change it in a separate transaction
     */
    public void serverFailed(boolean primary, boolean flushRepObjImmediately, boolean flushInSeparateTxn);

    /**
     * @return 0 normal, 1 both servers active, 2 primary lost, 3 replica lost
     */
    public int getStatus();
}
