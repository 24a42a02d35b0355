package com.bralevo.jpa.core.exceptions;

import javax.persistence.PersistenceException;

/**
 * Thrown when the access type of an entity class can't be determined, because its members point
 * to field access and to property access at once.
 */
public class UndefinedAccessTypeException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public UndefinedAccessTypeException(String message) {
        super(message);
    }
}
