/*
 * Enhancer exception whose message is just the class name passed in, with no added text.
 */
package com.bralevo.jpa.enhancer.exceptions;

public class NotResolvedException extends EnhancerException {

    private static final long serialVersionUID = 1113984780758854334L;

    public NotResolvedException(String className) {
        super(className);

    }
}
