package com.bralevo.jpa.core.exceptions;

/**
 * {@link IndexException} indicating that two and more indexes
 * are to be created on one class and share the same name.
 */
public class NonUniqueIndexNameException extends IndexException {

    private static final long serialVersionUID = -1218767173363961646L;

    public NonUniqueIndexNameException(String className) {
        // Only the class is named, not the repeated index name, so the message does not tell which
        // indexes collide.
        super(getErrorMessage(className));
    }

    private static String getErrorMessage(String className) {
        return "Equally named indexes for entity class '" + className + "'";
    }
}
