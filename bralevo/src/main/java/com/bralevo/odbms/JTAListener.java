package com.bralevo.odbms;

/**
 * Callbacks for a JTA global transaction caller that wants to be notified of transaction events.
 */
public interface JTAListener {

    /**
     * Transaction ended.
     */
    public void endCalled();

    /**
     * Transaction rolled back.
     */
    public void rollbackCalled();

    /**
     * Transaction committed.
     */
    public void commitCalled();
}
