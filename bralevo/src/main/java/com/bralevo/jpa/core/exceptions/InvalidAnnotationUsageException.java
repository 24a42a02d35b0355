package com.bralevo.jpa.core.exceptions;

import javax.persistence.PersistenceException;

/**
 * {@link PersistenceException} indicating that the given annotation
 * was used incorrectly and the correct usage has not been defined
 * or specified in the JPA specification resp. this implementation.
 */
public class InvalidAnnotationUsageException extends PersistenceException {

    private static final long serialVersionUID = -4082167180052848744L;

	/**
	 * These public final fields keep the raw parts so handlers need not parse the message;
	 * fieldName holds the attributeName argument.
	 */
	public final String className;
	public final String fieldName;
	public final String annotationName;
	
    public InvalidAnnotationUsageException(String className, String attributeName,
                                           String annotationName, String message) {
        // A null message adds nothing; otherwise it follows a colon after the class name.
        super("Illegal usage of annotation '" +
                annotationName + "' on attribute '" + attributeName +
                "' of class '" + className + "'" + (message == null ? "" : ": " + message));
		this.className = className;
		this.fieldName = attributeName;
		this.annotationName = annotationName;		
    }

	
    public InvalidAnnotationUsageException(String className, String attributeName,
                                           String annotationName) {
		// Same as the four-argument form with no extra detail in the message.
		this(className, attributeName, annotationName, null);
	}
}
