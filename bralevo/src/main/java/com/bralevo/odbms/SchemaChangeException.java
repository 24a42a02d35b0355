package com.bralevo.odbms;

import com.bralevo.odbms.common.CodedRuntimeException;

/**
 * Thrown when the schema on the server changed since it was loaded (code
 * SCHEMA_MODIFICATION_DETECTED). The caller reloads the schema and retries.
 */
public final class SchemaChangeException extends CodedRuntimeException {

    static {
        addExceptionResource(SchemaChangeException.class, "exceptions");
    }

    public SchemaChangeException(String errorCode) {
        super(errorCode);
    }

    public SchemaChangeException(String errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
