/*
 * Stores short[] values in a dynamic field, with an optional null marker for the whole array.
 * readObject returns null when that marker is set and otherwise reads the field as a short array.
 * writeObject first passes the value through the inherited writeObject overload and then writes
 * the array. toBytes and toQueryLiteral produce two separate byte encodings of the same array.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

import java.nio.ByteBuffer;

/**
 * Serializes a short[] object.
 */
public final class ShortPrimitiveArrayTranscriber extends AbstractTranscriber {

    public ShortPrimitiveArrayTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, 6, 1);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(DatastoreObject obj,
            DatastoreSchemaField field) {
        if (_hasNullSyntheticField) {
            if (obj.readNullField(field)) {
                return null;
            }
        }
        return obj.readDynamicTypeAsShortArray(field);
    }

    public final void writeObject(DatastoreObject obj,
            DatastoreSchemaField field, Object value) {
        // The value is replaced by what the inherited overload returns before it is cast to
        // short[].
        value = writeObject(obj, field, value, short[].class);
        obj.writeDynamicType(field, (short[]) value);
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, short[].class);
        // A null value encodes as the empty byte array.
        return value != null ? DynamicType.toBytes((short[]) value) :
                DynamicType.EMPTY_BYTE_ARRAY;
    }


    public byte[] toQueryLiteral(Object value, boolean utf8) {
        System.err.println("Marke 3");
        if(value instanceof short[]) {
            short[] vals = (short[]) value;
            // Two int header fields (8 bytes) are followed by one 8-byte long per element, so
            // three shorts need 8 + 3*8 = 32 bytes. ByteBuffer writes big-endian by default.
            byte[] arr = new byte[8+vals.length*8];
            ByteBuffer bb = ByteBuffer.wrap(arr);
            bb.putInt(12);
            bb.putInt(vals.length);
            for(int i=0; i<vals.length; i++) bb.putLong((long) vals[i]);
            return arr;
        }
        // Null and any type other than short[] are rejected, and the message names the runtime
        // class.
        throw new RuntimeException("illegal type passed: " + (value==null ? "<null>" : value.getClass().getName()));
    }

}
