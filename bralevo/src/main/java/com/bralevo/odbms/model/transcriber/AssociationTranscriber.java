/*
 * Handles a single association field stored as one long identifier, with values passed as Long
 * objects. One shared instance serves every such field.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

public class AssociationTranscriber extends AbstractTranscriber {

    public static final AssociationTranscriber singleton = new AssociationTranscriber();

    protected AssociationTranscriber() {
        super(false, false, true, 4);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        return new Long(obj.readLOID(field));
    }

    /**
     * The value passed in is what gets written, not the result of the base writeObject, and null
     * is stored as identifier 0.
     */
    public void writeObject(DatastoreObject obj,
                            DatastoreSchemaField field,
                            Object value) {

        super.writeObject(obj, field, value,Long.class);
        obj.writeLOID(field, value != null ? ((Long) value).longValue() : 0);
    }

    /**
     * Null encodes to the empty byte array; any other value goes through NetObject's long
     * encoding.
     */
    public byte[] toBytes(Object value, boolean unusedByThisTranscriber) {
        this.check(value, Long.class);
        return value != null ? NetObject.toBytes(((Long) value).longValue())
                : DynamicType.EMPTY_BYTE_ARRAY;
    }
}
