package com.bralevo.jpa.core.exceptions;

import javax.persistence.PersistenceException;

/**
 * {@link PersistenceException} indicating that a field in a class to be persisted
 * is tried to be named by an attribute name reserved for internal use by
 * this JPA implementation
 */
public class ReservedAttributeNameException extends PersistenceException {

    private static final long serialVersionUID = -4082167180042848744L;

    public ReservedAttributeNameException(String className, String fieldName) {
        // The field name as written in the class is quoted together with the class name to locate
        // the clash.
        super("Field name '" + fieldName + "' in class '" + className +
                "' is reserved for internal use.");
    }
}
