/*
 * Describes one field of a system class: its name, LOID, owning class, domain, cardinality, sizes
 * and status. The constructor derives the qualified name and fixes the transcriber, and after that
 * only the storage and memory offsets can change. Most optional attributes return fixed defaults,
 * and identity rests on the LOID alone.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.transcriber.AssociationAdapter;
import com.bralevo.odbms.model.transcriber.Transcriber;
import com.bralevo.odbms.model.transcriber.TranscriberAdapterFactory;

import java.util.Collection;
import java.util.HashSet;

/**
 * An implementation of SchemaField for the fields of the system classes.
 */

final class SystemSchemaField implements DatastoreSchemaField {
    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = SystemSchemaField.class.getName();
    final SystemSchemaClass _owner;
    final SchemaClass _domain;
    final String _name;
    private final String _qualifiedName;
    final long _loid;
    int _cardinality;
    int _storageLength;
    /**
     * Stays -1 until setStorageOffset assigns a real position.
     */
    int _storageOffset = -1;
    int _memoryLength;
    /**
     * The constructor always overwrites this initializer with its memOffset argument.
     */
    int _memoryOffset = -1;
    int _status;

    Transcriber _transcriber;

    /**
     * The transcriber is chosen once here, and setTranscriber refuses any later change.
     */
    public SystemSchemaField(String name, long loid, SystemSchemaClass owner,
                             SchemaClass domain, int cardinality, int memLen, int storLen, int status, int memOffset) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "SystemSchemaField", new Object[]{
                    name, DatastoreLoid.asString(loid), owner, domain, new Integer(cardinality),
                    new Integer(memLen), new Integer(storLen), new Integer(status), new Integer(memOffset)});
        }

        this._name = name;
        // Joins the owner's name and the field name with "::", so owner "Foo" and field "bar" give
        // "Foo::bar".
        this._qualifiedName = owner.getName() + "::" + this._name;
        this._loid = loid;
        this._owner = owner;
        this._domain = domain;
        this._cardinality = cardinality;
        this._memoryLength = memLen;
        this._storageLength = storLen;
        this._status = status;
        this._memoryOffset = memOffset;
        // With cardinality 0 no transcriber is built, so getTranscriber returns null for such a
        // field.
        if (_cardinality != 0) {
            if (domain.isPrimitive()) {
                // A primitive domain gets the system adapter for that primitive. Any other domain
                // is an association and is transcribed with NULL_DOMAIN, not with its own domain.
                _transcriber = TranscriberAdapterFactory.getSystemAdapter((PrimitiveSchemaClass) _domain)
                        .newTranscriber((PrimitiveSchemaClass) domain, _cardinality, false, false, true);
            } else {
                // it's an association
                _transcriber = AssociationAdapter.getAdapter()
                        .newTranscriber(SystemSchemaClass.NULL_DOMAIN, _cardinality, false, false, true);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "SystemSchemaField");
        }
    }

    public final String getName() {
        return _name;
    }

    public final String getQualifiedName() {
        return _qualifiedName;
    }

    public long getLOID() {
        return _loid;
    }

    public int getStatus() {
        return _status;
    }

    public final SchemaClass getDomain() {
        return _domain;
    }

    public final SchemaClass getSchemaClass() {
        return _owner;
    }

    public final int getCardinality() {
        return _cardinality;
    }

    public final int getStorageOffset() {
        return _storageOffset;
    }

    public final void setStorageOffset(int offset) {
        this._storageOffset = offset;
    }

    public final int getStorageLength() {
        return _storageLength;
    }

    public final int getMemoryOffset() {
        return _memoryOffset;
    }

    public final void setMemoryOffset(int offset) {
        this._memoryOffset = offset;
    }

    public final int getMemoryLength() {
        return _memoryLength;
    }

    public final byte[] getInitialValue() {
        return null;
    }

    public final String getAuxiliaryInfo() {
        return null;
    }

    public final long getAuxiliaryObject() {
        return 0;
    }

    public final int getNullValueTreatment() {
        return 5;
    }

    public final SchemaField getSyntheticField(int index) {
        return null;
    }

    public final SchemaField[] getAggregateFields() {
        return null;
    }

    public final Transcriber getTranscriber() {
        return _transcriber;
    }

    /**
     * isAtomic and isAssociation are always opposites, since both test only whether the domain is
     * primitive.
     */
    public final boolean isAtomic() {
        return _domain.isPrimitive();
    }

    public final boolean isAssociation() {
        return !_domain.isPrimitive();
    }

    public final boolean isInherited() {
        return false;
    }

    public final boolean isAggregation() {
        return false;
    }

    public final boolean isSyntheticField() {
        return false;
    }

    public final boolean isAggregateField() {
        return false;
    }

    public final boolean isTimestampField() {
        return false;
    }

    public final DatastoreSchemaClass getDeclaringSchemaClass() {
        return _owner;
    }

    /**
     * The domain must be a DatastoreSchemaClass, or the cast throws ClassCastException.
     */
    public int getQueryTypeCode() {
        return ((DatastoreSchemaClass) _domain).getQueryTypeCode();
    }

    public DatastoreSchemaField getAggregateField(int index) {
        return null;
    }

    public final boolean isNew() {
        return false;
    }

    public final boolean isEvolved() {
        return false;
    }

    public boolean isDeleted() {
        return false;
    }

    public boolean isIndexed() {
        // Only the low byte of the status counts. Status 0x103 gives index 3 and indexed true,
        // while 0x100 gives index 0 and indexed false.
        return (_status & 0x000000FF) != 0;
    }

    public int getIndex() {
        return (_status & 0x000000FF);
    }

    public String toString() {
        // Produces the LOID's string form, a colon, then the name.
        StringBuffer buffer = new StringBuffer(DatastoreLoid.asString(_loid));
        buffer.append(':');
        buffer.append(_name);
        return buffer.toString();
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof SystemSchemaField) {
            // Equality compares only LOIDs, so name, owner and domain are ignored.
            return _loid == ((SystemSchemaField) obj).getLOID();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Keeps the low 32 bits of the LOID, so equal LOIDs always hash alike.
        return (int)_loid;
    }

    public DatastoreSchemaField getDatastoreBaseField() {
        return null;
    }

    public boolean isUTF8() {
        return false;
    }

    public Collection<DatastoreSchemaIndex> findIndexesOnField() {
        // Returns a new empty set on each call, so callers may modify it freely.
        return new HashSet<DatastoreSchemaIndex>(0);
    }

    public void setTranscriber(Transcriber transcriber) {
        // Always throws, because the transcriber is fixed in the constructor.
        throw new RuntimeException("internal error, not supposed to be called");
    }

    @Override
    public boolean hasNullSyntheticField() {
        return false;
    }

    @Override
    public boolean hasNullElementsSyntheticField() {
        return false;
    }


    public boolean isVirtual() {
        return false;
    }


}
