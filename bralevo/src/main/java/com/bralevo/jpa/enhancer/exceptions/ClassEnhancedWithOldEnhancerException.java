/*
 * Message-only subtype of EnhancerException, so callers can catch this condition apart from other
 * enhancer failures.
 */
package com.bralevo.jpa.enhancer.exceptions;

public class ClassEnhancedWithOldEnhancerException extends EnhancerException {

    private static final long serialVersionUID = 8797284352152207317L;

    public ClassEnhancedWithOldEnhancerException(String message) {
        super(message);
    }

}
