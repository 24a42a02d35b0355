/*
 * Reads, writes and encodes fields that hold arrays of long association identifiers, stored as a
 * dynamic type on the datastore object. There are two shared instances, and they differ only in
 * whether a separate null marker field is checked on read.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

import java.nio.ByteBuffer;

public class AssociationArrayTranscriber extends AbstractTranscriber {

    public static final AssociationArrayTranscriber singletonWithNullSyntheticField =
            new AssociationArrayTranscriber(true);
    public static final AssociationArrayTranscriber singleton =
            new AssociationArrayTranscriber(false);

    final DynamicType NULL = new DynamicType(null, (byte)0);

    protected AssociationArrayTranscriber(boolean hasNullSyntheticField) {
        super(hasNullSyntheticField, false, true, 6, 4);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    /**
     * When the null marker is enabled and set, the field reads as null; otherwise the stored
     * dynamic type comes back as a long[].
     */
    public Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        return obj.readDynamicTypeAsLongArray(field);
    }

    public void writeObject(DatastoreObject obj,
                            DatastoreSchemaField field,
                            Object value) {

        value = super.writeObject(obj, field, value,long[].class);        
        obj.writeDynamicType(field, (long[]) value);
    }

    public byte[] toBytes(Object value, boolean unusedForStrings) {
        this.check(value, long[].class);
        return value != null ? DynamicType.toBytes((long[])value)
                : DynamicType.EMPTY_BYTE_ARRAY;
    }

    /**
     * Builds the query literal as an int 10, then the element count, then the toBytes encoding,
     * using ByteBuffer's default big-endian order. For {5, 7} the buffer holds 4 + 4 bytes of
     * header followed by all encoded element bytes.
     */
    public byte[] toQueryLiteral(Object value, boolean asString) {
        this.check(value, long[].class);

        final int size = ((long[])value).length;
        byte[] elems = toBytes(value, asString);

        int length = 4 + 4 + elems.length;
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.position(0);
        buffer.putInt(10);
        buffer.putInt(size);
        buffer.put(elems);

        return buffer.array();       
    }
}
