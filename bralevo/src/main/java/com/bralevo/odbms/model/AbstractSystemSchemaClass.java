/*
 * Describes a system schema class that is identified only by its LOID and has no fields,
 * superclasses, subclasses or indexes. Every structural query returns a shared empty array, an
 * empty set, null or -1. Instance creation throws UnsupportedOperationException. Equality and
 * hashing depend on the LOID alone, and the only value that can change after construction is the
 * link to a user schema class.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;

import java.util.Collection;
import java.util.HashSet;

/**
 * Base class for schema classes without fields, superclasses or subclasses.
 *
 */
public abstract class AbstractSystemSchemaClass implements DatastoreSchemaClass {

    static final boolean LOGGING = PackageHelper.isLogging();

    /*
     * Constants.
     */
    private static final DatastoreSchemaClass[] EMPTY_SCHEMA_CLASS_ARRAY = new DatastoreSchemaClass[0];
    /**
     * These zero-length arrays are shared by every instance. Because they have no elements,
     * sharing them lets no caller affect another.
     */
    private static final DatastoreSchemaField[] EMPTY_SCHEMA_FIELD_ARRAY = new DatastoreSchemaField[0];
    private static final long[] EMPTY_LOID_ARRAY = new long[0];

    /*
     * Fields.
     */
    protected final String _name;
    /**
     * The LOID is the sole basis for equals and hashCode; the name plays no part in identity.
     */
    protected final long _loid;
    protected final int _memoryLength;
    protected final int _storageLength;

    /*
     * Various status flags.
     */
    protected final int _status;

    /*
     * Reference to user schema class.
     */
    private UserSchemaClass _userSchemaClass;

    /*
     * Constructor.
     */
    protected AbstractSystemSchemaClass(String name,
            long loid,
            int storageLength,
            int memoryLength,
            int status) {
        _name = name;
        _loid = loid;
        _storageLength = storageLength;
        _memoryLength = memoryLength;
        _status = status;
    }

    @Override
    public final String getName() {
        return _name;
    }

    @Override
    public final long getLOID() {
        return _loid;
    }

    @Override
    public final int getStorageLength() {
        return _storageLength;
    }

    @Override
    public final int getMemoryLength() {
        return _memoryLength;
    }

    @Override
    public final byte[] getDefaultValue() {
        // There is no default value, and no auxiliary info or object; callers get null, null and
        // 0L.
        return null;
    }

    @Override
    public final String getAuxiliaryInfo() {
        return null;
    }

    @Override
    public final long getAuxiliaryObject() {
        return 0L;
    }

    @Override
    public final DatastoreSchemaClass[] getSuperClasses() {
        return EMPTY_SCHEMA_CLASS_ARRAY;
    }

    @Override
    public final long[] getSubClasses() {
        return EMPTY_LOID_ARRAY;
    }

    @Override
    public DatastoreSchemaField[] getDeclaredFields() {
        // Unlike the superclass and subclass getters, the field getters are not final, so a
        // subclass may report fields.
        return EMPTY_SCHEMA_FIELD_ARRAY;
    }

    @Override
    public DatastoreSchemaField[] getFields() {
        return EMPTY_SCHEMA_FIELD_ARRAY;
    }

    @Override
    public DatastoreSchemaField[] getAllFields() {
        return EMPTY_SCHEMA_FIELD_ARRAY;
    }

    @Override
    public DatastoreSchemaField getDeclaredField(String name) {
        return null;
    }

    @Override
    public DatastoreSchemaField getField(String name) {
        return null;
    }

    @Override
    public DatastoreSchemaField getField(String declaringClassName, String fieldName) {
        return null;
    }

    @Override
    public DatastoreSchemaField findField(String name) {
        return null;
    }

    @Override
    public int indexOf(DatastoreSchemaField field) {
        // Returns -1 because no field can be found in an empty field set.
        return -1;
    }

    @Override
    public final DatastoreSchemaField getTimestampField() {
        return null;
    }

    @Override
    public final boolean isNew() {
        return false;
    }

    @Override
    public final boolean isEvolved() {
        return false;
    }

    @Override
    public final boolean isDeleted() {
        return false;
    }

    @Override
    public boolean isPrimitive() {
        // Both isPrimitive and isSystem are false here and can be overridden; isInternal follows
        // whichever a subclass overrides.
        return false;
    }

    public boolean isSystem() {
        return false;
    }

    @Override
    public final DatastoreObject newInstance(DatastoreManager datastore) {
        // Being final, newInstance and newAggregateInstance always throw for every subclass,
        // whereas getInstance can be overridden.
        throw new UnsupportedOperationException();
    }

    @Override
    public DatastoreObject getInstance(DatastoreManager datastore, long loid, boolean isNew) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final DatastoreObject newAggregateInstance(DatastoreManager datastore) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final String toString() {
        // The format is the LOID text from DatastoreLoid.asString, then ':', then the name.
        StringBuffer buffer = new StringBuffer(DatastoreLoid.asString(_loid));
        buffer.append(':');
        buffer.append(_name);
        return buffer.toString();
    }

    @Override
    public boolean isAssignableFrom(DatastoreSchemaClass another) {
        // With no super- or subclasses, a class is assignable only from a class equal to itself.
        return equals(another);
    }

    @Override
    public boolean isDirectSubclass(DatastoreSchemaClass cls) {
        // With no subclasses recorded, no class is ever a direct subclass of this one.
        return false;
    }

    @Override
    public boolean isToplevelSuperclass() {
        return false;
    }

    @Override
    public boolean isLeafClass() {
        return false;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Two instances of different subclasses are equal whenever their LOIDs match.
        if (obj != null && obj instanceof AbstractSystemSchemaClass) {
            return _loid == ((AbstractSystemSchemaClass) obj)._loid;
        }

        return false;
    }

    @Override
    public final int hashCode() {
        // The cast keeps only the low 32 bits, so LOIDs that differ only in their upper bits share
        // a hash. This is still consistent with equals.
        return (int) _loid;
    }

    @Override
    public UserSchemaClass getUserSchemaClass() {
        return _userSchemaClass;
    }

    /**
     * This link is the only non-final instance state, so it can be attached after construction.
     */
    @Override
    public void setUserSchemaClass(UserSchemaClass obj) {
        _userSchemaClass = obj;
    }

    @Override
    public Collection<SchemaIndex> getClassIndexes() {
        // A new empty set is returned on each call, so a caller that adds to it affects no other
        // caller.
        return new HashSet<SchemaIndex>(0);
    }

    @Override
    public DatastoreSchemaIndex getIndex(String indexName) {
        return null;
    }

    @Override
    public DatastoreSchemaIndex getIndex(DatastoreSchemaField field, SchemaIndexType indexType) {
        return null;
    }

    @Override
    public boolean isInternal() {
        // True only when a subclass overrides isPrimitive or isSystem to return true.
        return isPrimitive() || isSystem();
    }
}
