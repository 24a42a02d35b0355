package com.bralevo.jpa.foundation;

/**
 * Thrown when the class file of a class can't be found or read.
 */
public class UnableToLoadClassException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnableToLoadClassException(String className) {
        super("Unable to load class " + className);
    }

    public UnableToLoadClassException(String className, Throwable cause) {
        super("Unable to load class " + className, cause);
    }
}
