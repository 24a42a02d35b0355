package com.bralevo.jpa.core.exceptions;

/**
 * {@link IndexException} indicating that the id attribute
 * was tried to be indexed but such index creation
 * is not allowed.
 */
public class IndexOnIdAttributeException extends IndexException {

    private static final long serialVersionUID = -1366094036420352864L;

    public IndexOnIdAttributeException(String className, String indexName) {
        super(getErrorMessage(className, indexName));
    }

    private static String getErrorMessage(String className, String indexName) {
        // E.g. class Foo and index ix give: Index 'ix' for entity class 'Foo' specifies an index
        // on id attribute, followed by the not-allowed sentence.
        return "Index '" + indexName +
                "' for entity class '" + className + "'" +
                " specifies an index on id attribute. Creating indexes on id attribute is not allowed.";
    }
}
