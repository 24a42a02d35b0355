/*
 * Maps double[] fields to and from a datastore object's dynamic-type slot, and builds query
 * literals for double arrays. Reads honour the null synthetic field. Writes store whatever the
 * inherited writeObject returns, and toBytes returns the shared empty array for null. The query
 * literal is a fixed-size header followed by the raw double values.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

import java.nio.ByteBuffer;

/**
 * A transcriber for double[].
 * 
 */
public final class DoublePrimitiveArrayTranscriber extends AbstractTranscriber {

    public DoublePrimitiveArrayTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, 6, 2);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        // Decoding to double[] happens inside DatastoreObject.
        return obj.readDynamicTypeAsDoubleArray(field);
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        // The cast applies to the inherited call's result, which is what gets stored.
        value = writeObject(obj, field, value, double[].class);
        obj.writeDynamicType(field, (double[]) value);
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, double[].class);
        return value != null ? DynamicType.toBytes((double[]) value) : DynamicType.EMPTY_BYTE_ARRAY;
    }

    @Override
    public byte[] toQueryLiteral(Object value, boolean utf8) {
        if (value instanceof double[]) {
            double[] vals = (double[]) value;
            // header (type code, element count) followed by the elements
            byte[] arr = new byte[8+(vals.length*8)];
            ByteBuffer bb = ByteBuffer.wrap(arr);
            bb.putInt(4);
            bb.putInt(vals.length);
            for (int i=0; i<vals.length; i++) {
                bb.putDouble(vals[i]);
            }
            return arr;
        } else {
            // Null is rejected in the same way as a value of the wrong type.
            throw new RuntimeException("illegal type passed: "+(value==null?"<null>":value.getClass().getName()));
        }

    }

}
