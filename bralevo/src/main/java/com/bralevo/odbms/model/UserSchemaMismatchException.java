/*
 * Wraps a whole UserSchemaMismatchCollection in one unchecked exception and holds the message keys
 * that the mismatch classes pass to ExceptionCommon when formatting their text.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.common.CodedRuntimeException;

public final class UserSchemaMismatchException extends CodedRuntimeException {

    public static final String SCHEMA_MISMATCH = "SCHEMA_MISMATCH";
    static final String CLASS_MISMATCH = "CLASS_MISMATCH";
    static final String OWNING_CLASS_MISMATCH = "OWNING_CLASS_MISMATCH";
    static final String FIELD_INHERITANCE_MISMATCH = "FIELD_INHERITANCE_MISMATCH";
    static final String FIELD_ORDERING_MISMATCH = "FIELD_ORDERING_MISMATCH";
    static final String MISSING_SUPERCLASS = "MISSING_SUPERCLASS";
    static final String MISSING_SUBCLASS = "MISSING_SUBCLASS";
    static final String MISSING_FIELD = "MISSING_FIELD";
    static final String FIELD_MISMATCH = "FIELD_MISMATCH";
    static final String MISSING_AGGREGATE_FIELD = "MISSING_AGGREGATE_FIELD";
    static final String MISSING_SYNTHETIC_FIELD = "MISSING_SYNTHETIC_FIELD";
    static final String CLASS_MISMATCH_DETAILS = "CLASS_MISMATCH_DETAILS {0} {1}";
    static final String FIELD_MISMATCH_DETAILS = "FIELD_MISMATCH_DETAILS";
    private final UserSchemaMismatchCollection _mismatches;

    static {
        // Runs once at class load, registering the "exceptions" resource for this class.
        addExceptionResource(UserSchemaMismatchException.class, "exceptions");
    }

    public UserSchemaMismatchException(final UserSchemaMismatchCollection mismatches) {
        // The collection's toString is taken here, so the message shows the mismatches as they
        // were at construction even if the collection changes later.
        super(SCHEMA_MISMATCH + ' ' + mismatches);
        _mismatches = mismatches;
    }

    public UserSchemaMismatchCollection getMismatches() {
        return _mismatches;
    }
}
