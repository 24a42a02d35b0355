package com.bralevo.jpa.core.exceptions;

import javax.persistence.PersistenceException;

/**
 * {@link PersistenceException} indicating a problem with custom index definitions
 * specified by user.
 */
public class IndexException extends PersistenceException{

    private static final long serialVersionUID = 4887701344621382570L;

    /**
     * Constructs an {@link IndexException}.
     *
     * @param message the detail message.
     */
    public IndexException(String message) {
       // Base of the index-definition errors; each subclass builds its full message before calling
       // here.
       super(message);
    }

}
