/*
 * Reads and writes int and Integer fields as plain ints, with an optional null flag field, and
 * encodes any Number as int bytes.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

final class IntegerTranscriber extends AbstractNumberTranscriber {

	public IntegerTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
		super(hasNullSyntheticField, false, useDefaultAsNull);
	}

	public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
	    if (_hasNullSyntheticField && obj.readNullField(field)) {
	        return null;
	    }		
	    return new Integer(obj.readInt(field));
	}

	public final void writeObject(DatastoreObject obj, DatastoreSchemaField field,
			Object value) {
		writeObject(obj, field, value, Number.class);
		// Null is stored as 0, and any other Number is narrowed by intValue, so 3.9 becomes 3 and
		// the long 4294967297 becomes 1.
		obj.writeInt(field, (value == null) ? 0 : ((Number)value).intValue());
	}

	@Override
	public final byte[] toBytes(Object value, boolean utf8) {
		check(value, Number.class);
		// Null yields the empty byte array.
		return (value != null) ? NetObject.toBytes(((Number)value).intValue()) : DynamicType.EMPTY_BYTE_ARRAY;

	}

}
