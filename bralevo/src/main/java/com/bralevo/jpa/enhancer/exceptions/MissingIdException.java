/*
 * Enhancer exception whose message is a fixed "missing ID annotation or mapping for" text followed
 * by the class name.
 */
package com.bralevo.jpa.enhancer.exceptions;

public class MissingIdException extends EnhancerException {

    private static final long serialVersionUID = 5713320070800438601L;

    public MissingIdException(String className) {
        super("missing ID annotation or mapping for " + className);
    }

}
