package com.bralevo.jpa.core.exceptions;

import javax.persistence.PersistenceException;

/**
 * {@link PersistenceException} indicating that the named query which
 * was trying to be registered under given name has been
 * already registered to be used under this name.
 */
public class DuplicatedNamedQueryException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    /**
     * The name is quoted in the message, e.g. "byId" gives: Duplicate named query 'byId'.
     */
    public DuplicatedNamedQueryException(String queryName) {
        super("Duplicate named query '" + queryName + "'");
    }

}
