/*
 * Persistence exception carrying only a message, thrown when a single persistence unit cannot be
 * determined.
 */
package com.bralevo.jpa.enhancer.exceptions;

import javax.persistence.PersistenceException;

public class CannotResolveSinglePersistenceUnitException extends PersistenceException {

    private static final long serialVersionUID = 5597284352152207317L;

    public CannotResolveSinglePersistenceUnitException(String msg) {
        super(msg);
    }

}
