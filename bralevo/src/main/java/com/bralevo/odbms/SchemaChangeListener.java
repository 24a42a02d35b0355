package com.bralevo.odbms;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Hooks around a transaction begin. restoreXAResources can fail with XAException.
 */
public interface SchemaChangeListener {

    void preBegin();

    void postBegin();

    boolean reinit();

    void saveXAResources(XAResource xaResource);

    void restoreXAResources() throws XAException;
}
