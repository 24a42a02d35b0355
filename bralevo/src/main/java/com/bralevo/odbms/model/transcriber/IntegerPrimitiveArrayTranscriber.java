/*
 * Stores int[] fields through the record's dynamic-type accessors and encodes them as raw bytes or
 * as query literals whose elements are widened to long. When the null synthetic field is enabled
 * and set, reads return null.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

import java.nio.ByteBuffer;

public final class IntegerPrimitiveArrayTranscriber extends AbstractTranscriber {

	/**
	 * the constructor
	 */
	public IntegerPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
		super(hasNullSyntheticField, false, useDefaultAsNull, 6, 1);
	    SUPPORTED_QUERY_OPERATORS.set(0);
	    SUPPORTED_QUERY_OPERATORS.set(1);
	}
	
	public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
	    if (_hasNullSyntheticField && obj.readNullField(field)) {
	        return null;
	    }
	    return obj.readDynamicTypeAsIntArray(field);
	}

	public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
	    // The inherited writeObject checks the value against int[]; its return value is what gets
	    // cast and stored.
	    value = writeObject(obj, field, value, int[].class);
	    obj.writeDynamicType(field, (int[]) value);
	}

	@Override
	public final byte[] toBytes(Object value, boolean utf8) {
        check(value, int[].class);
        // Null yields the shared empty byte array rather than an encoded empty int[].
        return (value != null ) ? DynamicType.toBytes((int[])value) : DynamicType.EMPTY_BYTE_ARRAY;
	}

	@Override
	public byte[] toQueryLiteral(Object value, boolean utf8) {
        if (value instanceof int[]) {
            int[] vals = (int[]) value;
            // type code, element count, then each element widened to a long
            byte[] arr = new byte[8 + vals.length * 8];
            // Eight header bytes plus eight per element, so two ints take 8 + 2*8 = 24 bytes; -1
            // widens to the long -1, keeping its sign.
            ByteBuffer bb = ByteBuffer.wrap(arr);
            bb.putInt(12);
            bb.putInt(vals.length);
            for (int i = 0; i < vals.length; i++) {
                bb.putLong(vals[i]);
            }
            return arr;
        }
        // Null and Integer[] also end up here.
        throw new RuntimeException("illegal type passed: " + (value == null ? "<null>" : value.getClass().getName()));
	}

    protected int getSmTypeCode() {
        return 0;
    }	
}
