/*
 * Converts java.sql.Timestamp arrays to and from a dynamic field of longs, one value of
 * nanoseconds per element, with Long.MIN_VALUE standing for a null element. writeObject and
 * toBytes share convert to build the long array, and readObject reverses it through DateConverter.
 * When enabled, the null-elements synthetic field is written next to the data.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

import java.sql.Timestamp;

public final class SqlTimestampObjectArrayTranscriber extends AbstractObjectArrayTranscriber {

	public SqlTimestampObjectArrayTranscriber(boolean hasNullSyntheticField,
			boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
		super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull, (byte) 8, 6, 9);
		SUPPORTED_QUERY_OPERATORS.set(0);
		SUPPORTED_QUERY_OPERATORS.set(1);
	}

	@Override
	public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
		// A set null flag returns null before any data is read; without that flag, a null array
		// has been stored as an empty long array by convert.
		if (_hasNullSyntheticField && obj.readNullField(field)) return null;
		DynamicType dyna = obj.readDynamicType(field);
		int len = dyna.size((byte) 17);
		Timestamp[] value = new Timestamp[len];
		for (int i = 0; i < len; i++) {
			long t = dyna.getTimestamp(i);
			// The Long.MIN_VALUE marker that convert wrote for a null element is turned back into
			// null.
			value[i] = t == Long.MIN_VALUE ? null : DateConverter.toSqlTimestamp(t);
		}
		return value;
	}

	@Override
	public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
		writeObject(obj, field, value, Object[].class);
		Object[] array = (Object[]) value;
		obj.writeDynamicType(field, convert(array));
		if (_hasNullElementsSyntheticField)
			obj.writeNullElementsField(field, array);
	}

	@Override
	public final byte[] toBytes(Object value, boolean utf8) {
		check(value, Object[].class);
		return value != null ? DynamicType.toBytes(convert((Object[]) value)) : DynamicType.EMPTY_BYTE_ARRAY;
	}

	private long[] convert(Object[] array) {
		if (array == null) return DynamicType.EMPTY_LONG_ARRAY;
		long[] nanos = new long[array.length];
		for (int i = 0; i < nanos.length; i++) {
			// A null element becomes Long.MIN_VALUE so that readObject can restore it; any other
			// element must be a Timestamp, or the cast throws.
			nanos[i] = array[i] == null ? Long.MIN_VALUE : DateConverter.toNanoseconds((Timestamp) array[i]);
		}
		return nanos;
	}

}
