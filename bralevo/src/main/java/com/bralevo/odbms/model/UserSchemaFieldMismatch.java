/*
 * Records one difference between a datastore schema field and the matching user schema field,
 * identified by an integer code. Attribute and ownership mismatches carry a two-element values
 * array, with the datastore value first and the user value second. Missing-field codes carry a
 * cause object instead. toString picks a message key and an argument order from the code and
 * formats them through ExceptionCommon. equals compares the code, both fields, the cause and the
 * values, so two reports of the same difference compare equal; the compensated flag is the only
 * mutable state and takes no part in equality.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.common.ExceptionCommon;

public final class UserSchemaFieldMismatch implements SchemaMismatch {

    /**
     * Codes 1 to 11 line up with positions in ATTRIBUTE_NAMES, which toString indexes by code, so
     * these values and that array must stay in step.
     */
    public static final int NAME_MISMATCH = 1;
    public static final int OWNING_CLASS_MISMATCH = 2;
    public static final int STATUS_MISMATCH = 3;
    public static final int AUXINFO_MISMATCH = 4;
    public static final int AUXOBJ_MISMATCH = 5;
    public static final int INITVAL_MISMATCH = 6;
    public static final int STORLEN_MISMATCH = 7;
    public static final int REPFACTOR_MISMATCH = 8;
    public static final int ATTRID_MISMATCH = 9;
    public static final int DOMAIN_MISMATCH = 10;
    public static final int OFFSET_MISMATCH = 11;
    public static final int USER_CLASS_MISSING_AGGREGATE_FIELD_MISMATCH = 12;
    public static final int DATASTORE_CLASS_MISSING_AGGREGATE_FIELD_MISMATCH = 13;
    public static final int USER_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH = 14;
    public static final int DATASTORE_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH = 15;
    public static final int FIELD_INHERITANCE_MISMATCH = 16;

    private final int _code;
    /**
     * Set after construction through setCompensated; equals and hashCode ignore it, so marking a
     * mismatch compensated does not change how it hashes or compares.
     */
    private boolean _isCompensated;
    /**
     * Indexed directly by the code, which is why position 0 is null: for example STORLEN_MISMATCH
     * (7) yields "storlen".
     */
    private static String[] ATTRIBUTE_NAMES = new String[]{ null, "name", "classid", "status", "auxinfo", "auxobj", "initval", "storlen", "repfactor", "attrid", "domain", "offset", "index" };

    private final DatastoreSchemaField _datastoreField;
    private final UserSchemaField _userField;
    private final Object _cause;
    /**
     * For attribute codes, element 0 holds the datastore side's value and element 1 the user
     * side's, matching the argument order in toString.
     */
    private final Object[] _values;

    /**
     * Used for value-based mismatches; the cause is left null.
     */
    UserSchemaFieldMismatch(final int code,
                            final DatastoreSchemaField datastoreField,
                            final UserSchemaField userField,
                            final Object[] values) {

        _code = code;
        _datastoreField = datastoreField;
        _userField = userField;
        _cause = null;
        _values = values;
    }

    /**
     * Used for missing-field mismatches, whose messages read the cause rather than values; values
     * stays null.
     */
    UserSchemaFieldMismatch(final int code, final DatastoreSchemaField datastoreField, final UserSchemaField userField, final Object cause) {

        _code = code;
        _datastoreField = datastoreField;
        _userField = userField;
        _cause = cause;
        _values = null;
    }

    public UserSchemaField getUserField() {

        return _userField;
    }

    public DatastoreSchemaField getDatastoreField() {

        return _datastoreField;
    }

    public Object getCause() {

        return _cause;
    }
    public Object[] getValues() {

        return _values;
    }

    public final int getCode() {

        return _code;
    }

    /**
     * Only the flag changes here; within this class nothing reads it apart from isCompensated.
     */
    public final void setCompensated(final boolean flag) {
        _isCompensated = flag;
    }

    public final boolean isCompensated() {
        return _isCompensated;
    }

    /**
     * Builds the text from the resource key chosen by the code; for a code outside the listed
     * cases it returns null rather than throwing.
     */
    public String toString() {

        switch (_code) {
            case NAME_MISMATCH:
            case STATUS_MISMATCH:
            case AUXINFO_MISMATCH:
            case AUXOBJ_MISMATCH:
            case INITVAL_MISMATCH:
            case STORLEN_MISMATCH:
            case REPFACTOR_MISMATCH:
            case ATTRID_MISMATCH:
            case DOMAIN_MISMATCH:
            case OFFSET_MISMATCH:
                // Arguments run attribute name, datastore field, datastore value, user field, user
                // value; e.g. an OFFSET_MISMATCH with values {8, 12} fills them as "offset", the
                // datastore field, 8, the user field, 12.
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class,
                    UserSchemaMismatchException.FIELD_MISMATCH,
                    new Object[] { ATTRIBUTE_NAMES[_code], _datastoreField.toString(), _values[0], _userField.toString(), _values[1] });
            case OWNING_CLASS_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class,
                    UserSchemaMismatchException.OWNING_CLASS_MISMATCH,
                    new Object[] { _datastoreField.toString(), _values[0], _userField.toString(), _values[1] });
            case USER_CLASS_MISSING_AGGREGATE_FIELD_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class,
                                                  UserSchemaMismatchException.MISSING_AGGREGATE_FIELD,
                                                  new Object[] { _cause.toString(), _datastoreField.toString(), _userField.toString() });
            // Same message key as the user-class case, but the two fields are passed in swapped
            // order, so the template names the user field before the datastore field.
            case DATASTORE_CLASS_MISSING_AGGREGATE_FIELD_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class,
                                                  UserSchemaMismatchException.MISSING_AGGREGATE_FIELD,
                                                  new Object[] { _cause.toString(), _userField.toString(), _datastoreField.toString() });
            case USER_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class,
                                                  UserSchemaMismatchException.MISSING_SYNTHETIC_FIELD,
                                                  new Object[] { _cause.toString(), _datastoreField.toString(), _userField.toString() });
            // Swaps the field order against the user-class synthetic case in the same way as the
            // aggregate pair above.
            case DATASTORE_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class,
                                                  UserSchemaMismatchException.MISSING_SYNTHETIC_FIELD,
                                                  new Object[] { _cause.toString(), _userField.toString(), _datastoreField.toString() });
            case FIELD_INHERITANCE_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class,
                                                  UserSchemaMismatchException.FIELD_INHERITANCE_MISMATCH,
                                                  new Object[] { _datastoreField.toString(), _values[0], _userField.toString(), _values[1] });
            default:
                return null;
        }
    }

    /**
     * Instances are considered equal if the _code, both fields, the _cause and the _values are equal.
     * @param other mismatch to compare with
     * @return true if equal
     */
    public boolean equals(Object other) {

        if (this == other)
            return true;

        if (other instanceof UserSchemaFieldMismatch) {

            UserSchemaFieldMismatch that = (UserSchemaFieldMismatch) other;
            // The cause is compared null-safely, while both fields are dereferenced directly, so
            // both must be non-null when equals is called.
            return (_code == that._code)
                    && _datastoreField.equals(that._datastoreField)
                    && _userField.equals(that._userField)
                    && (((null == _cause) && (null == that._cause)) || ((null != _cause) && _cause.equals(that._cause)))
                    && (matchValues(_values, that._values));
        } else {
            return false;
        }
    }

    /**
     * Uses only the code and the two fields; equal mismatches always share these, so the hash
     * stays consistent with equals even though cause and values are left out.
     */
    public int hashCode() {
        return _code ^ _datastoreField.hashCode() ^ _userField.hashCode();
    }

    /**
     * Two null arrays match and a null and a non-null array never do; otherwise the arrays match
     * only with equal length and pairwise equal elements, e.g. {1, 2} and {1, 3} fail at index 1.
     */
    private boolean matchValues(Object[] values1, Object[] values2) {

        if (null == values1 && null == values2) {
            return true;
        }
        if (null == values1 && null != values2) {
            return false;
        }
        if (null != values1 && null == values2) {
            return false;
        }
        if (values1.length != values2.length) {
            return false;
        }
        for (int i = 0; i < values1.length; i++) {
            if (!matchValue(values1[i], values2[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null-safe element test: two nulls match, a single null does not, and otherwise the first
     * element's own equals decides.
     */
    private boolean matchValue(Object value1, Object value2) {

        if (null == value1 && null == value2) {
            return true;
        }
        if (null == value1 && null != value2) {
            return false;
        }
        if (null != value1 && null == value2) {
            return false;
        }
        return value1.equals(value2);
    }

}
