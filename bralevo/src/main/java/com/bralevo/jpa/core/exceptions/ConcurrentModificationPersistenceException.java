package com.bralevo.jpa.core.exceptions;

import javax.persistence.PersistenceException;

/**
 * {@link PersistenceException} indicating that a concurrency constraint was
 * violated in the storage.
 */
public class ConcurrentModificationPersistenceException extends
        PersistenceException {

    private static final long serialVersionUID = -4040586482885977008L;

    /**
     * Wraps the storage-level cause so callers can still inspect the original failure through
     * getCause.
     */
    public ConcurrentModificationPersistenceException(Throwable ex) {
        super(ex);
    }
}
