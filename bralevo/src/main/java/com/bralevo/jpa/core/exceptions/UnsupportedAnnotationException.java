package com.bralevo.jpa.core.exceptions;

import javax.persistence.PersistenceException;

/**
 * {@link PersistenceException} indicating that the annotation
 * was used incorrectly and the correct usage has not been defined
 * or specified in the JPA specification resp. this implementation.
 */
public class UnsupportedAnnotationException extends PersistenceException {

    private static final long serialVersionUID = -4082167180052866744L;

    /**
     * Attribute-level form; the message names the annotation, the attribute and its class.
     */
    public UnsupportedAnnotationException(String className, String attributeName, String annotationName) {
        super("Unsupported usage of annotation '" +
                annotationName + "' on attribute '" + attributeName +
                "' of class '" + className + "'");
    }

    /**
     * Class-level form for an annotation placed on the type itself; no attribute name appears in
     * the message.
     */
    public UnsupportedAnnotationException(String className, String annotationName) {
    super("Unsupported usage of annotation '" +
            annotationName + "' on class '" + className + "'");
    }

}
