/*
 * Unchecked base of the enhancer exceptions, built either from a message or by wrapping a cause,
 * so callers need not declare it.
 */
package com.bralevo.jpa.enhancer.exceptions;

public class EnhancerException extends RuntimeException {

    private static final long serialVersionUID = 5435509415440622562L;

    public EnhancerException(String message) {
        super(message);
    }

    public EnhancerException(Exception couse) {
        super(couse);
    }

}
