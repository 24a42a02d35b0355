package com.bralevo.jpa.core.exceptions;

import javax.persistence.PersistenceException;

/**
 * Thrown at runtime for an entity class that has not been enhanced. The cause, when present, is
 * the exception the enhancer recorded for that class.
 */
public class RuntimeEnhancerException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public RuntimeEnhancerException(String message, Throwable cause) {
        super(message, cause);
    }
}
