/*
 * Unchecked IllegalStateException subtype; both constructors pass the message and optional cause
 * straight to the superclass.
 */
package com.bralevo.jpa.metadata;

public class ConflictingMetadataException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    public ConflictingMetadataException(String message) {
        super(message);
    }

    public ConflictingMetadataException(String message, Throwable cause) {
        super(message, cause);
    }
}
