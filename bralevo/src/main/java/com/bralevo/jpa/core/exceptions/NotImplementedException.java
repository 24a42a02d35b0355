package com.bralevo.jpa.core.exceptions;

/**
 * Utility exception class signalling a feature that is not implemented.
 */
public class NotImplementedException extends RuntimeException {

    private static final long serialVersionUID = 4797423485913543629L;

    /**
     * Unchecked, so it can be thrown from any method without declaring it.
     */
    public NotImplementedException() {
        super();
    }

    public NotImplementedException(String msg) {
        super(msg);
    }
}
