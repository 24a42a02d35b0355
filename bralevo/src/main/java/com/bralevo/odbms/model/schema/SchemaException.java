/*
 * Unchecked exception for failed schema edits, identified by one of the string codes below plus
 * optional message arguments. The static block registers an "exceptions" resource for this class
 * with ExceptionCommon when the class is first initialized. The constructors are package-private,
 * so only code in this package can create one.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.common.CodedRuntimeException;
import com.bralevo.odbms.common.ExceptionCommon;

import java.io.Serializable;

public final class SchemaException extends CodedRuntimeException implements Serializable {

    static {
        // Runs once, when the class is first initialized, before any instance can exist.
        ExceptionCommon.addExceptionResource(SchemaException.class, "exceptions");
    }

    SchemaException(final String code) {
        super(code);
    }

    /**
     * args fill in the message for the code. For example, RenameFieldEdit passes the existing
     * field, the class and the datastore info with FIELD_ALREADY_EXISTS.
     */
    SchemaException(final String code, final Object[] args) {
        super(code, args);
    }

    /**
     * Each code's value equals its constant name, except INVALID_INDEX_CHANGE, whose value has
     * spaces instead of underscores.
     */
    public static final String CLASS_NOT_FOUND = "CLASS_NOT_FOUND";

    public static final String INDEX_NOT_FOUND = "INDEX_NOT_FOUND";

    public static final String CLASS_ALREADY_EXISTS = "CLASS_ALREADY_EXISTS";

    public static final String SUPER_CLASS_NOT_FOUND = "SUPER_CLASS_NOT_FOUND";

    public static final String SUPER_CLASS_ALREADY_EXISTS = "SUPER_CLASS_ALREADY_EXISTS";

    public static final String FIELD_NOT_FOUND = "FIELD_NOT_FOUND";

    public static final String INHERITED_FIELD_NOT_FOUND = "INHERITED_FIELD_NOT_FOUND";

    public static final String FIELD_ALREADY_EXISTS = "FIELD_ALREADY_EXISTS";

    public static final String EVOLVING_INHERITED_FIELD = "EVOLVING_INHERITED_FIELD";

    public static final String FIELD_NOT_INHERITED = "FIELD_NOT_INHERITED";

    public static final String FIELD_DOMAIN_IS_PRIMITIVE = "FIELD_DOMAIN_IS_PRIMITIVE";

    public static final String USER_CLASS_NOT_FOUND = "USER_CLASS_NOT_FOUND";

    public static final String USER_FIELD_NOT_FOUND = "USER_FIELD_NOT_FOUND";

    public static final String INVALID_SCHEMA_EDIT_PROPERTIES = "INVALID_SCHEMA_EDIT_PROPERTIES";

    public static final String INVALID_INDEX_CHANGE = "INVALID INDEX CHANGE";

    public static final String MISSING_INDEX_NAME = "MISSING_INDEX_NAME";

    public static final String INDEX_NAME_MISMATCH = "INDEX_NAME_MISMATCH";

    public static final String CANNOT_REMOVE_INDEXED_FIELD = "CANNOT_REMOVE_INDEXED_FIELD";

    public static final String FIELD_DOMAIN_MISMATCH = "FIELD_DOMAIN_MISMATCH";
}
