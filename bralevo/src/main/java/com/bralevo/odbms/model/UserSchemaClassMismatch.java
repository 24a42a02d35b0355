package com.bralevo.odbms.model;

import com.bralevo.odbms.common.ExceptionCommon;

/**
 * An instance of this class is generated when the user class schema
 * is different from its corresponding datastore class schema.
 */

public final class UserSchemaClassMismatch implements SchemaMismatch {

    /**
     * A mismatch on the class name
     */
    public final static int NAME_MISMATCH = 1;

    /**
     * A mismatch on the class status
     */
    public final static int STATUS_MISMATCH = 2;

    /**
     * A mismatch on the class auxiliary info
     */
    public final static int AUXINFO_MISMATCH = 3;

    /**
     * A mismatch on the class auxiliary LOID
     */
    public final static int AUXOBJ_MISMATCH = 4;

    /**
     * A mismatch on the class default value
     */
    public final static int DEFAULTVAL_MISMATCH = 5;

    /**
     * A mismatch on the class storage length
     */
    public final static int STORLEN_MISMATCH = 6;

    /**
     * A mismatch on the user class superclass.
     * The user class declares a superclass whereas the datastore class doesn't.
     */
    public final static int USER_CLASS_MISSING_SUPERCLASS_MISMATCH = 7;

    /**
     * A mismatch on the datastore class superclass
     * The datastore class declares a superclass whereas the user class doesn't.
     */
    public final static int DATASTORE_CLASS_MISSING_SUPERCLASS_MISMATCH = 8;

    /**
     * A mismatch on the user class fields
     * The user class declares a field that is missing in the datastore class.
     */
    public final static int USER_CLASS_MISSING_FIELD_MISMATCH = 9;

    /**
     * A mismatch on the datastore class fields
     * The datastore class declares a field that is missing in the user class.
     */
    public final static int DATASTORE_CLASS_MISSING_FIELD_MISMATCH = 10;

    /**
     * A mismatch on the user class subclasses.
     * The user class declares a subclass whereas the datastore class doesn't.
     */
    public final static int USER_CLASS_MISSING_SUBCLASS_MISMATCH = 11;

    /**
     * The order of the fields of the user class is not identical to the one of the datastore class.
     */
    public final static int DATASTORE_CLASS_INHERITED_FIELD_ORDER_MISMATCH = 12;

    /**
     * A mismatch on a user index.
     * This mismatch occurs when a field is no longer indexed or a field which was not indexed is now indexed
     */
    public final static int INDEX_MISMATCH = 13;

    /**
     * A mismatch on a user index.
     * This mismatch occurs when a field which is indexed is now indexed with a different index name.
     */
    public final static int INDEX_NAME_MISMATCH = 14;

    /**
     * The code of the class mismatch.
     */
    private final int _code;

    /**
     * Indicate if the mismatch have been compensated
     */
    private boolean _isCompensated;

    // Attribute names used in messages, indexed by mismatch code.
    private static String[] ATTRIBUTE_NAMES =
            new String[]{null, "name", "status", "auxinfo", "auxobj", "defaultval", "storlen"};

    /**
     * The datastore class
     */
    private final DatastoreSchemaClass _datastoreClass;

    /**
     * The user class.
     */
    private final UserSchemaClass _userClass;

    /**
     * The object that caused this mismatch
     */
    private final Object _cause;

    /**
     * The conflicting values.
     */
    private final Object[] _values;

    /**
     * Constructor used when a class attribute mismatch is encountered.
     *
     * @param code           The mismatch code (STATUS_MISMATCH, AUXINFO_MISMATCH ...)
     * @param datastoreClass The datastore class
     * @param userClass      The user class
     * @param values         An array of two elements that contain respectively (in this exact order) the value
     *                       of the datastore class and the value of the user class.
     */
    UserSchemaClassMismatch(int code, DatastoreSchemaClass datastoreClass, UserSchemaClass userClass, Object[] values) {
        _code = code;
        _datastoreClass = datastoreClass;
        _userClass = userClass;
        _values = values;
        // With this constructor the cause is always null. toString for codes 1 to 6 and 13 to 14
        // reads _values, so those codes must be built here.
        _cause = null;
    }

    /**
     * Constructor used when a mismatch is caused by a class or a field.
     *
     * @param code           The mismatch code (USER_CLASS_MISSING_FIELD_MISMATCH ...)
     * @param datastoreClass The datastore class
     * @param userClass      The user class
     * @param cause          The object (it may be a class or a field) that caused the mismatch
     */
    UserSchemaClassMismatch(int code, DatastoreSchemaClass datastoreClass, UserSchemaClass userClass, Object cause) {
        _code = code;
        _datastoreClass = datastoreClass;
        _userClass = userClass;
        _cause = cause;
        // With this constructor _values is always null. The missing-superclass, missing-field,
        // missing-subclass and ordering codes read _cause, so they must be built here.
        _values = null;
    }

    /**
     * Returns the faulty user class.
     *
     * @return UserSchemaClass The user class.
     */
    public UserSchemaClass getUserClass() {
        return _userClass;
    }

    /**
     * Returns the datastore class.
     *
     * @return DatastoreSchemaClass The datastore class.
     */
    public DatastoreSchemaClass getDatastoreClass() {
        return _datastoreClass;
    }

    /**
     * Returns the object that caused this mismatch.
     *
     * @return Object The object that caused this mismatch.
     */
    public Object getCause() {
        return _cause;
    }

    /**
     * Returns the values if available for class attribute mismatches.
     * Returns null if the mismatch was created from a cause object.
     *
     * @return Object[] An array that contains the conflicting values.
     *         The first element is the value of the datastore class, the second is the value of the user class.
     */
    public Object[] getValues() {
        return _values;
    }

    public String toString() {
        String ret;
        switch (_code) {
            case NAME_MISMATCH:
            case STATUS_MISMATCH:
            case AUXINFO_MISMATCH:
            case AUXOBJ_MISMATCH:
            case DEFAULTVAL_MISMATCH:
            case STORLEN_MISMATCH:
                // ATTRIBUTE_NAMES has entries only for codes 1 to 6, with slot 0 unused. _values
                // must hold two elements: the datastore value first, then the user value.
                ret = ExceptionCommon.getMessage(UserSchemaMismatchException.class, "CLASS_MISMATCH",
                        new Object[]{ATTRIBUTE_NAMES[_code], _datastoreClass.toString(),
                                _values[0], _userClass.toString(), _values[1]});
                break;
            case USER_CLASS_MISSING_SUPERCLASS_MISMATCH:
                // Message arguments: cause, then the class that declares the superclass, then the
                // class lacking it.
                ret = ExceptionCommon.getMessage(UserSchemaMismatchException.class, "MISSING_SUPERCLASS",
                        new Object[]{_cause.toString(), _datastoreClass.toString(), _userClass.toString()});
                break;
            case DATASTORE_CLASS_MISSING_SUPERCLASS_MISMATCH:
                // Same message as above with the two classes swapped, because here the datastore
                // side declares the superclass.
                ret = ExceptionCommon.getMessage(UserSchemaMismatchException.class, "MISSING_SUPERCLASS",
                        new Object[]{_cause.toString(), _userClass.toString(), _datastoreClass.toString()});
                break;
            case USER_CLASS_MISSING_FIELD_MISMATCH:
                // For the missing-field codes the cause must be an AbstractSchemaField, or this
                // cast throws ClassCastException.
                ret = ExceptionCommon.getMessage(UserSchemaMismatchException.class, "MISSING_FIELD",
                        new Object[]{_cause.toString(), ((AbstractSchemaField) _cause).getDeclaringClass().toString(), _userClass.toString()});
                break;
            case DATASTORE_CLASS_MISSING_FIELD_MISMATCH:
                // Same message as above, but the field is missing from the datastore class instead
                // of the user class.
                ret = ExceptionCommon.getMessage(UserSchemaMismatchException.class, "MISSING_FIELD",
                        new Object[]{_cause.toString(), ((AbstractSchemaField) _cause).getDeclaringClass().toString(), _datastoreClass.toString()});
                break;
            case USER_CLASS_MISSING_SUBCLASS_MISMATCH:
                ret = ExceptionCommon.getMessage(UserSchemaMismatchException.class, "MISSING_SUBCLASS",
                        new Object[]{_cause.toString(), _datastoreClass.toString(), _userClass.toString()});
                break;
            case DATASTORE_CLASS_INHERITED_FIELD_ORDER_MISMATCH:
                ret = ExceptionCommon.getMessage(UserSchemaMismatchException.class, "FIELD_ORDERING_MISMATCH",
                        new Object[]{_datastoreClass.toString()});
                break;
            case INDEX_MISMATCH:
            case INDEX_NAME_MISMATCH:
                // Either value may be null, for example when a field gains or loses its index. A
                // null prints as "null".
                String oldIndex = _values[0] != null ? _values[0].toString() : "null";
                String newIndex = _values[1] != null ? _values[1].toString() : "null";
                ret = "oldIndex: " + oldIndex + " ; newIndex: " + newIndex;
                break;
            default:
                // Any unrecognised code yields an empty string.
                ret = "";
        }

        return ret;
    }

    /**
     * @see Object#equals(Object)
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other instanceof UserSchemaClassMismatch) {
            UserSchemaClassMismatch that = (UserSchemaClassMismatch) other;
            // Both classes must be non-null here. The cause is compared with equals, and the
            // values element by element.
            return this._code == that._code &&
                    this._datastoreClass.equals(that._datastoreClass) &&
                    this._userClass.equals(that._userClass) &&
                    (this._cause == null && that._cause == null ||
                            this._cause != null && this._cause.equals(that._cause)) &&
                    matchValues(this._values, that._values);
        }

        return false;
    }

    /**
     * @see Object#hashCode()
     */
    public int hashCode() {
        // Cause and values are left out of the hash. That agrees with equals, because they only
        // narrow equality. Mismatches that differ only in which field caused them share a hash.
        int hash = _code ^ _datastoreClass.hashCode() ^ _userClass.hashCode();
        return hash;
    }

    /**
     * Assess if two arrays of values are identical.
     *
     * @return boolean true if it is, false otherwise.
     */
    private boolean matchValues(Object[] v1, Object[] v2) {
        if (v1 == null && v2 == null) {
            return true;
        }
        // After the both-null case, exactly one null array means the arrays differ.
        if (v1 == null && v2 != null) {
            return false;
        }
        if (v1 != null && v2 == null) {
            return false;
        }
        // Both arrays are non-null from here on.
        if (v1.length != v2.length) {
            return false;
        }
        for (int i = 0; i < v1.length; ++i) {
            if (!matchValue(v1[i], v2[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Assess if two values are identical.
     *
     * @return boolean true if it is, false otherwise.
     */
    private boolean matchValue(Object v1, Object v2) {
        if (v1 == null && v2 == null) {
            return true;
        }
        if (v1 == null && v2 != null) {
            return false;
        }
        if (v1 != null && v2 == null) {
            return false;
        }
        // Element comparison uses the value's own equals, so a byte[] value matches only the same
        // array instance.
        return v1.equals(v2);
    }

    /**
     * @see SchemaMismatch#getCode()
     */
    public final int getCode() {
        return _code;
    }

    /**
     * @see SchemaMismatch#setCompensated(boolean)
     */
    public final void setCompensated(boolean isCompensated) {
        // The compensated flag does not take part in equals or hashCode.
        this._isCompensated = isCompensated;
    }

    /**
     * @see SchemaMismatch#isCompensated()
     */
    public final boolean isCompensated() {
        return _isCompensated;
    }
}
