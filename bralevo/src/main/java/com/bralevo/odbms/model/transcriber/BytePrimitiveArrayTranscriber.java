/*
 * Maps byte[] fields to and from a datastore object's dynamic-type slot, and builds query literals
 * for byte arrays. readObject returns null only when this transcriber has the null synthetic field
 * and that field is set. Otherwise it returns the stored dynamic type as a byte array. writeObject
 * sends the value through the inherited overload with byte[].class and stores whatever that
 * returns.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

import java.nio.ByteBuffer;

/**
 * A transcriber for byte[].
 */
public final class BytePrimitiveArrayTranscriber extends AbstractTranscriber {

    public BytePrimitiveArrayTranscriber(boolean hasNullSyntheticField,
        boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, -1);
        // Sets query operator bits 0 and 1 in the inherited set. The base class defines what those
        // bits stand for.
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        return obj.readDynamicType(field).asByteArray();
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        // The inherited call's result replaces value before the cast, so the stored array is the
        // one it returns, not necessarily the caller's.
        value = writeObject(obj, field, value, byte[].class);
        obj.writeDynamicType(field, (byte[]) value);
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, byte[].class);
        // A null value yields the shared empty array rather than null.
        return value != null ? DynamicType.toBytes((byte[]) value) : DynamicType.EMPTY_BYTE_ARRAY;
    }

    @Override
    public byte[] toQueryLiteral(Object value, boolean utf8) {
        if (value instanceof byte[]) {
            byte[] vals = (byte[]) value;
            // header (type code, element count) followed by each element as a long
            byte[] arr = new byte[8+(vals.length*8)];
            ByteBuffer bb = ByteBuffer.wrap(arr);
            bb.putInt(12);
            bb.putInt(vals.length);
            for (int i=0; i<vals.length; i++) {
                bb.putLong(vals[i]);
            }
            return arr;
        } else {
            // A null value fails here just like a value of the wrong type.
            throw new RuntimeException("illegal type passed: "+(value==null?"<null>":value.getClass().getName()));
        }

    }


}
