package com.bralevo.jpa.core.tracked;

import java.util.Iterator;

import javax.persistence.LockModeType;

/**
 * A collection or map attribute of a managed entity whose elements are loaded on first access and
 * whose changes mark the owner's attribute dirty.
 */
public interface TrackedCollection {

    enum ResolvedState {
        NOT_RESOLVED,
        RESOLVING,
        RESOLVED,
        DISCONNECTED_NOT_RESOLVED,
        DISCONNECTED_READ_ONLY
    }

    boolean isResolved();

    /**
     * The ids of the elements not loaded yet, or null once resolved.
     */
    long[] getUnresolvedLoids();

    void preRead(LockModeType lockMode);

    void preWrite();

    void disconnect(boolean resolve, boolean makeReadOnly);

    Iterator iterator();
}
