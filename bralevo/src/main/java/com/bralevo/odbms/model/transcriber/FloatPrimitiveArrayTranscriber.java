/*
 * Stores float[] fields through the record's dynamic-type accessors and encodes them as raw bytes
 * or as typed query literals. If the null synthetic field is enabled and set, reads return null
 * without touching the array.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

import java.nio.ByteBuffer;

public final class FloatPrimitiveArrayTranscriber extends AbstractTranscriber {

	/**
	 * the constructor
	 */
	public FloatPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
		super(hasNullSyntheticField, false, useDefaultAsNull, 6, 2);
	    SUPPORTED_QUERY_OPERATORS.set(0);
	    SUPPORTED_QUERY_OPERATORS.set(1);
	}
	
	public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
	    if (_hasNullSyntheticField && obj.readNullField(field)) {
	        return null;
	    }
	    return obj.readDynamicTypeAsFloatArray(field);
	}

	public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
	    // The inherited writeObject checks the value against float[] and returns what is then cast
	    // and stored.
	    value = writeObject(obj, field, value, float[].class);
	    obj.writeDynamicType(field, (float[]) value);
	}

	@Override
	public final byte[] toBytes(Object value, boolean utf8) {
        check(value, float[].class);
        return (value != null) ? DynamicType.toBytes((float[])value) : DynamicType.EMPTY_BYTE_ARRAY;
	}

	@Override
	public byte[] toQueryLiteral(Object value, boolean utf8) {
        if (value instanceof float[]) {
            float[] vals = (float[]) value;
            // type code, element count, then each element widened to a double
            byte[] arr = new byte[8 + vals.length * 8];
            // Eight header bytes plus eight per element, so three floats take 8 + 3*8 = 32 bytes;
            // widening to double keeps each float exactly, e.g. 1.5f stays 1.5.
            ByteBuffer bb = ByteBuffer.wrap(arr);
            bb.putInt(4);
            bb.putInt(vals.length);
            for (int i = 0; i < vals.length; i++) {
                bb.putDouble(vals[i]);
            }
            return arr;
        }
        // Null, Float[] and any other type throw here, naming the class or <null>.
        throw new RuntimeException("illegal type passed: " + (value == null ? "<null>" : value.getClass().getName()));
	}

}
