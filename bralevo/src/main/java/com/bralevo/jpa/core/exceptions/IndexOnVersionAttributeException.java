package com.bralevo.jpa.core.exceptions;

/**
 * {@link IndexException} indicating that version attribute
 * was tried to be indexed but such index creation
 * is not allowed.
 */
public class IndexOnVersionAttributeException extends IndexException {

    private static final long serialVersionUID = 119714386897103502L;

    /**
     * Raised when an index definition names the version attribute; both the class and the index
     * name are quoted to locate the offending definition.
     */
    public IndexOnVersionAttributeException(String className, String indexName) {
        super(getErrorMessage(className, indexName));
    }

    private static String getErrorMessage(String className, String indexName) {
        return "Index '" + indexName +
                "' for entity class '" + className + "'" +
                " specifies an index on version attribute. Creating indexes on version attribute is not allowed.";
    }
}
