/*
 * Message-only subtype of EnhancerException, so callers can catch this condition apart from other
 * enhancer failures.
 */
package com.bralevo.jpa.enhancer.exceptions;

public class DefaultConstructorNotFoundException extends EnhancerException {

    private static final long serialVersionUID = 8881110469604243998L;

    public DefaultConstructorNotFoundException(String message) {
        super(message);
    }

}
