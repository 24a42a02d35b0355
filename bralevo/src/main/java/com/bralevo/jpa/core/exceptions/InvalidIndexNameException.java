package com.bralevo.jpa.core.exceptions;

/**
 * {@link IndexException} indicating that no name
 * was specified for an index.
 */
public class InvalidIndexNameException extends IndexException {

    private static final long serialVersionUID = -1218767173363961646L;

    /**
     * Constructs a {@link InvalidIndexNameException}
     *
     * @param className   the name of the indexed class
     * @param indexNumber positional number of the index
     */
    public InvalidIndexNameException(String className, int indexNumber) {
        // An index without a name can only be identified by its position, so indexNumber is what
        // locates the offending definition.
        super(getErrorMessage(className, indexNumber));
    }

    private static String getErrorMessage(String className, int indexNumber) {
        return "Index having positional number #" + indexNumber + " for entity class '" +
                className + "' must specify a name";
    }
}
