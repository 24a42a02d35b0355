/*
 * Reads and writes long and Long fields as plain longs, with an optional null flag field, and
 * encodes any Number as long bytes.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

public final class LongTranscriber extends AbstractNumberTranscriber {

	/**
	 * the constructor
	 */
	public LongTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
		super(hasNullSyntheticField, false, useDefaultAsNull);
	}

	public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
	    if (_hasNullSyntheticField && obj.readNullField(field)) {
	        return null;
	    }		
	    return new Long(obj.readLong(field));
	}

	public final void writeObject(DatastoreObject obj, DatastoreSchemaField field,
			Object value) {
		writeObject(obj, field, value, Number.class);
		// Null is stored as 0L; other Numbers go through longValue, so 2.7 becomes 2 and an
		// Integer widens unchanged.
		obj.writeLong(field, (value == null) ? 0L : ((Number)value).longValue());
	}

	@Override
	public final byte[] toBytes(Object value, boolean utf8) {
		check(value, Number.class);
		// Null yields the empty byte array rather than an encoding of 0.
		return (value != null) ? NetObject.toBytes(((Number)value).longValue()) : DynamicType.EMPTY_BYTE_ARRAY;
	}

}
