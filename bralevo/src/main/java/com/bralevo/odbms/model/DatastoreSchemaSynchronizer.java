package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Compares client schema metadata with server metadata and copies the
 * transient values over when they match.
 */
final class DatastoreSchemaSynchronizer {
    /**
     * Runtime controlled logging constants.
     */
    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = DatastoreSchemaSynchronizer.class.getName();

    /**
     * Schema class
     */
    private final DatastoreSchemaClassImpl _class;

    /**
     * Datastore object
     */
    private final DatastoreObject _obj;

    /**
     * Array of field schema objects
     */
    private final DatastoreObject[] _fields;

    /**
     * Create a new instance for the appropriate params
     *
     * @param cls    The schema class definition from the client
     * @param obj    The schema class definition from the server
     * @param fields The schema field definitions from the server
     */
    public DatastoreSchemaSynchronizer(DatastoreSchemaClassImpl cls,
                                       DatastoreObject obj,
                                       DatastoreObject[] fields) {
        this._class = cls;
        this._obj = obj;
        this._fields = fields;
    }

    /**
     * Compares and synchronizes transient information between class and
     * field definition and server representation
     */
    public boolean synchronize() {
        boolean result = false;

        if (LOGGING)
            LOGGER.entering(LOGNAME, "synchronize");

        /* Check if schema definitions from client and server match */
        result = compare(_class, _obj, _fields);

        /* Copy over transient values */
        if (result)
            synchronize(_class, _obj, _fields);

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "synchronize", new Boolean(result));
        return result;
    }

    /**
     * This method retrieves the data values from pre defined offsets
     */
    private void synchronize(DatastoreSchemaClassImpl cls,
                             DatastoreObject obj,
                             DatastoreObject[] fields) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "synchronize", cls);

        /* Copy all the values from the server definitions */
        cls.setSubClasses(obj.readDynamicType(16).asLongArray());
        cls.setMemoryLength(obj.readInt(56));
        cls.setStorageSegment(obj.readInt(68));
        cls.setStorageClass(obj.readInt(72));
        cls.setPreviousVersion(obj.readLong(92));

        /* Now do the same for the fields */
        Iterator<AbstractSchemaField> iter = cls._fields.iterator();
        // Fields are paired by position, as in compare. cls._fields must iterate in the same order
        // as getAllFields() and hold at least fields.length entries, or next() throws
        // NoSuchElementException.
        for (int i = 0; i < fields.length; i++) {
            synchronize(((DatastoreSchemaFieldImpl) iter.next()), fields[i]);
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "synchronize");
    }

    /**
     * This method retrieves the data values from pre defined offsets
     */
    private void synchronize(DatastoreSchemaFieldImpl field, DatastoreObject obj) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "synchronize", field);

        /* Copy all the values from the server definitions */
        field.setStatus(obj.readInt(52));
        field.setMemoryLength(obj.readInt(36));
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "synchronize");
    }

    /**
     * Compares client Schema representation with server representation
     * Does basic validation against server to ensure that the laid out
     * offsets are valid with the version implemented
     */
    final boolean compare(DatastoreSchemaClassImpl lhs,
                          DatastoreObject obj,
                          DatastoreObject[] fields) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "compare", lhs);
        boolean result = true;
        DatastoreSchemaField[] lhsFields = lhs.getAllFields();

        // The checks run in a fixed order and stop at the first mismatch, so only that one
        // difference is logged.
        if (lhs.getLOID() != obj.getLOID()) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "LOIDs different [{0}] != [{1}]", new Object[]{new Long(lhs.getLOID()), new Long(obj.getLOID())});
            result = false;
        } else if (!equals(lhs.getName(), obj.readString(0, false, true))) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Names different [{0}] != [{1}]", new Object[]{lhs.getName(), obj.readString(0, false, true)});
            result = false;
        } else if (!equals(lhs.getLOIDs(lhs.getSuperClasses()),
                obj.readDynamicType(8).asLongArray())) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Superclasses differ [{0}] != [{1}]",
                        new Object[]{DatastoreLoid.asString(lhs.getLOIDs(lhs.getSuperClasses())),
                                DatastoreLoid.asString(obj.readDynamicType(8).asLongArray())});
            result = false;
        } else if (lhsFields.length != obj.readInt(24)) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Different # of fields [{0}] != [{1}]",
                        new Object[]{new Integer(lhsFields.length), new Integer(obj.readInt(24))});
            result = false;
        } else if (!equals(lhs.getDefaultValue(),
                obj.readDynamicType(48).asByteArray())) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Different default values");
            result = false;
        } else if (lhs.getStorageLength() != obj.readInt(60)) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Storage lengths different [{0}] != [{1}]", new Object[]{new Integer(lhs.getStorageLength()), new Integer(obj.readInt(60))});
            result = false;
        } else if (lhs.getStatus() != obj.readInt(64)) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Status different [{0}] != [{1}]", new Object[]{new Integer(lhs.getStatus()), new Integer(obj.readInt(64))});
            result = false;
        } else if (!equals(lhs.getAuxiliaryInfo(), obj.readString(76, false, true))) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Auxiliary info different [{0}] != [{1}]", new Object[]{lhs.getAuxiliaryInfo(), obj.readString(76, false, true)});
            result = false;
        } else if (lhs.getAuxiliaryObject() != obj.readLong(84)) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Auxiliary objects different [{0}] != [{1}]", new Object[]{DatastoreLoid.asString(lhs.getAuxiliaryObject()), DatastoreLoid.asString(obj.readLong(84))});
            result = false;
        } else if (lhsFields.length == fields.length) {
            for (int i = 0; i < fields.length && result; i++) {
                if (!compare(((DatastoreSchemaFieldImpl) lhsFields[i]), fields[i]))
                    result = false;
            }
        } else
            result = false;

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "compare", new Boolean(result));
        return result;
    }

    /**
     * Compares client Schema representation with server representation
     * Does basic validation against server to ensure that the laid out
     * offsets are valid with the version implemented
     */
    final boolean compare(DatastoreSchemaFieldImpl lhs, DatastoreObject obj) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "compare", new Object[]{lhs});
        boolean result = true;

        if (!equals(lhs.getName(), obj.readString(0, false, true))) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Names different [{0}] != [{1}]",
                        new Object[]{lhs.getName(), obj.readString(0, false, true)});
            result = false;
        } else if ((lhs._baseField == lhs) && (obj.getLOID() != obj.readLong(8))) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Field inherited");
            result = false;
        } else if ((lhs._baseField != lhs) && (((DatastoreSchemaFieldImpl) lhs._baseField).getLOID() != obj.readLong(8))) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Base fields different [{0}] != [{1}]",
                        new Object[]{DatastoreLoid.asString(((DatastoreSchemaFieldImpl) lhs._baseField).getLOID()), DatastoreLoid.asString(obj.readLong(8))});
            result = false;
        } else if (((DatastoreSchemaClassImpl) lhs._class).getLOID() != obj.readLong(16)) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Classes different [{0}] != [{1}]",
                        new Object[]{DatastoreLoid.asString(((DatastoreSchemaClassImpl) lhs._class).getLOID()), DatastoreLoid.asString(obj.readLong(16))});
            result = false;
        } else if (((DatastoreSchemaClass) lhs._domain).getLOID() != obj.readLong(24)) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Domains different [{0}] != [{1}]",
                        new Object[]{DatastoreLoid.asString(((DatastoreSchemaClass) lhs._domain).getLOID()), DatastoreLoid.asString(obj.readLong(24))});
            result = false;
        } else if (lhs._cardinality != obj.readInt(32)) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Cardinality different [{0}] != [{1}]", new Object[]{new Integer(lhs._cardinality), new Integer(obj.readInt(32))});
            result = false;
        } else if (lhs._storageLength != obj.readInt(40)) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Storage lengths different [{0}] != [{1}]", new Object[]{new Integer(lhs._storageLength), new Integer(obj.readInt(40))});
            result = false;
        } else if (!equals(lhs._initialValue,
                obj.readDynamicType(44).asByteArray())) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Different initial values");
            result = false;
        } else if ((lhs.getStatus() & 0xFF00) != (obj.readInt(52) & 0xFF00)) {  // compare only the 0xFF00 bits
            if (LOGGING)
                LOGGER.log(Level.FINER, "Status different [{0}] != [{1}]", new Object[]{new Integer(lhs.getStatus()), new Integer(obj.readInt(52))});
            result = false;
        } else if (lhs._memoryOffset != obj.readInt(56)) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Memory offsets different [{0}] != [{1}]", new Object[]{new Integer(lhs.getMemoryOffset()), new Integer(obj.readInt(56))});
            result = false;
        } else if (!equals(lhs._auxiliaryInfo, obj.readString(60, false, true))) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Auxiliary info different [{0}] != [{1}]", new Object[]{lhs.getAuxiliaryInfo(), obj.readString(60, false, true)});
            result = false;
        } else if (lhs._auxiliaryObject != obj.readLong(68)) {
            if (LOGGING)
                LOGGER.log(Level.FINER, "Auxiliary objects different [{0}] != [{1}]", new Object[]{DatastoreLoid.asString(lhs.getAuxiliaryObject()), DatastoreLoid.asString(obj.readLong(68))});
            result = false;
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "compare", new Boolean(result));
        return result;
    }

    /**
     * @return True if the specified objects are either both null or equal.
     */
    final static boolean equals(Object lhs, Object rhs) {
        return (lhs == null && rhs == null) ||
                (lhs != null && rhs != null && lhs.equals(rhs));
    }

    /**
     * @return True if the specified strings are either both null or equal,
     * where null counts as equal to the empty string.
     */
    final static boolean equals(String lhs, String rhs) {
        // Null and the empty string count as equal, but null and "a" do not. The length() calls
        // never see two nulls, because the first clause already returns true in that case.
        return (lhs == null && rhs == null) ||
                (lhs != null && rhs != null && lhs.equals(rhs)) ||
                (lhs == null && rhs.length() == 0) ||
                (rhs == null && lhs.length() == 0);
    }

    /**
     * @return True if the specified arrays are either both null or equal,
     * where null counts as equal to an empty array.
     */
    final static boolean equals(byte[] lhs, byte[] rhs) {
        // An empty array on one side matches null on the other, so an empty value and an absent
        // one compare equal.
        return (lhs == null && rhs == null) ||
                (lhs != null && rhs != null && Arrays.equals(lhs, rhs)) ||
                (lhs == null && rhs.length == 0) ||
                (rhs == null && lhs.length == 0);
    }

    /**
     * @return True if the specified arrays are either both null or equal,
     * where null counts as equal to an empty array.
     */
    final static boolean equals(long[] lhs, long[] rhs) {
        return (lhs == null && rhs == null) ||
                (lhs != null && rhs != null && Arrays.equals(lhs, rhs)) ||
                (lhs == null && rhs.length == 0) ||
                (rhs == null && lhs.length == 0);
    }
}
