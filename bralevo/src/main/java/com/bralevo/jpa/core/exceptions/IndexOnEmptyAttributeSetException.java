package com.bralevo.jpa.core.exceptions;

/**
 * {@link IndexException} indicating that non-empty collections
 * of indexed attributes for an index were expected to be specified
 * by the user but user hasn't done so.
 */
public class IndexOnEmptyAttributeSetException extends IndexException {

    private static final long serialVersionUID = -1218767173363961646L;

    /**
     * Constructs an {@link IndexOnEmptyAttributeSetException}.
     *
     * @param className the name of the indexed class.
     * @param indexName the name of the index
     */
    public IndexOnEmptyAttributeSetException(String className, String indexName) {
        // The message is built in a static helper because nothing can run before the super call.
        super(getErrorMessage(className, indexName));
    }

    private static String getErrorMessage(String className, String indexName) {
        // E.g. class Foo and index ix give: Index 'ix' for entity class 'Foo' does not specify
        // attributes to be indexed.
        return "Index '" + indexName +
                "' for entity class '" +
                className + "' does not specify attributes to be indexed.";
    }
}
