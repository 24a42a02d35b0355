package com.bralevo.jpa.core.exceptions;

import javax.persistence.PersistenceException;

/**
 * {@link PersistenceException} indicating that the  configuration
 * property given by user is
 * a) unknown to the implementation
 * b) its value is invalid
 */
public class InvalidConfigurationPropertyException extends PersistenceException {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationPropertyException(String message) {
        super(message);
    }

    /**
     * Use when the invalid property was detected through another exception, so that exception
     * stays in the cause chain.
     */
    public InvalidConfigurationPropertyException(String message, Throwable cause) {
        super(message, cause);
    }
}
