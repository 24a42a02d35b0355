/*
 * Message-only subtype of EnhancerException, so callers can catch this condition apart from other
 * enhancer failures.
 */
package com.bralevo.jpa.enhancer.exceptions;

public class DuplicateAttributeException extends EnhancerException {

    private static final long serialVersionUID = 7913984780758854334L;

    public DuplicateAttributeException(String message) {
        super(message);
    }

}
