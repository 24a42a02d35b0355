package com.bralevo.jpa.core.exceptions;

/**
 * Utility exception class signalling behavior or feature
 * that is not supported.
 */
public class NotSupportedException extends RuntimeException {

    private static final long serialVersionUID = -4905191192874220022L;

    /**
     * Unchecked and not a PersistenceException; catching PersistenceException alone will not catch
     * it.
     */
    public NotSupportedException() {
        super();
    }

    public NotSupportedException(String message) {
        super(message);
    }

}
