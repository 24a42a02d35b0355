package com.bralevo.jpa.core.exceptions;

/**
 * Exception indicating that one of the attributes meant to be indexed
 * by user has not been found in the entity class.
 */
public class IndexedAttributeNotFoundException extends IndexException{

    private static final long serialVersionUID = -1902197640592446516L;

    public IndexedAttributeNotFoundException(String className, String indexName,
                                             String attributeName) {
      super(getErrorMessage(className, indexName, attributeName));
    }

    private static String getErrorMessage(String className, String indexName,
                                          String attributeName) {
        // E.g. class Foo, index ix and attribute bar give: Index 'ix' for entity class 'Foo'
        // specifies an index on attribute 'bar' which is not defined in that class.
        return "Index '" + indexName +
                "' for entity class '" +
                className + "' specifies an index on attribute '" +
                attributeName + "' which is not defined in that class.";
    }

}
