/*
 * Stores long[] fields through the record's dynamic-type accessors and encodes them as raw bytes
 * or as typed query literals. When the null synthetic field is enabled and set, reads return null.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

import java.nio.ByteBuffer;

public final class LongPrimitiveArrayTranscriber extends AbstractTranscriber {

	/**
	 * the constructor.
	 */
	public LongPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
		super(hasNullSyntheticField, false, useDefaultAsNull, 6, 1);
	    SUPPORTED_QUERY_OPERATORS.set(0);
	    SUPPORTED_QUERY_OPERATORS.set(1);
	}
	
	public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
	    if (_hasNullSyntheticField && obj.readNullField(field)) {
	        return null;
	    }
	    return obj.readDynamicTypeAsLongArray(field);
	}

	public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
	    // The inherited writeObject checks the value against long[] and returns what is then cast
	    // and stored.
	    value = writeObject(obj, field, value, long[].class);
	    obj.writeDynamicType(field, (long[]) value);
	}

	@Override
	public final byte[] toBytes(Object value, boolean utf8) {
        check(value, long[].class);
        // Null yields the shared empty byte array.
        return (value != null ) ? DynamicType.toBytes((long[])value) : DynamicType.EMPTY_BYTE_ARRAY;
	}

	@Override
	public byte[] toQueryLiteral(Object value, boolean utf8) {
        if (value instanceof long[]) {
            long[] vals = (long[]) value;
            // type code, element count, then the elements
            byte[] arr = new byte[8 + vals.length * 8];
            // Eight header bytes plus eight per element, so two longs take 24 bytes; ByteBuffer
            // writes them big-endian.
            ByteBuffer bb = ByteBuffer.wrap(arr);
            bb.putInt(12);
            bb.putInt(vals.length);
            for (int i = 0; i < vals.length; i++) {
                bb.putLong(vals[i]);
            }
            return arr;
        }
        // Null and Long[] also throw here, with <null> or the class name in the message.
        throw new RuntimeException("illegal type passed: " + (value == null ? "<null>" : value.getClass().getName()));
	}
}
