/*
 * Maps a single java.sql.Time to a long field of nanoseconds through DateConverter, and back
 * again. How null is stored depends on whether the field has a null synthetic field. With one, the
 * flag carries nullness and the long is only a placeholder. Without one, Long.MIN_VALUE in the
 * long itself means null. The constructor also registers the query operator codes this field
 * accepts.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

import java.sql.Time;

public final class SqlTimeTranscriber extends AbstractTranscriber {

	public SqlTimeTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
		super(hasNullSyntheticField, false, useDefaultAsNull, 1);
		SUPPORTED_QUERY_OPERATORS.set(0);
		SUPPORTED_QUERY_OPERATORS.set(1);
		SUPPORTED_QUERY_OPERATORS.set(4);
		SUPPORTED_QUERY_OPERATORS.set(5);
		SUPPORTED_QUERY_OPERATORS.set(2);
		SUPPORTED_QUERY_OPERATORS.set(3);
		SUPPORTED_QUERY_OPERATORS.set(1003);
		SUPPORTED_QUERY_OPERATORS.set(1004);
		SUPPORTED_QUERY_OPERATORS.set(1005);
		SUPPORTED_QUERY_OPERATORS.set(1002);
		SUPPORTED_QUERY_OPERATORS.set(1001);
		SUPPORTED_QUERY_OPERATORS.set(2001);
		SUPPORTED_QUERY_OPERATORS.set(2002);
		SUPPORTED_QUERY_OPERATORS.set(2003);
		SUPPORTED_QUERY_OPERATORS.set(2004);
		SUPPORTED_QUERY_OPERATORS.set(2005);
	}

	@Override
	public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
		assert field != null;
		assert field.getCardinality() == 1;
		if (_hasNullSyntheticField && obj.readNullField(field)) return null;
		long x = obj.readLong(field);
		// Without a null flag, Long.MIN_VALUE is the marker writeObject stores for null, so it
		// reads back as null instead of a time.
		if (!_hasNullSyntheticField && x == Long.MIN_VALUE) return null;
		return DateConverter.toSqlTime(x);
	}

	@Override
	public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
		writeObject(obj, field, value, java.sql.Time.class);
		if (value != null)
			obj.writeLong(field, DateConverter.toNanoseconds((java.sql.Time) value));
		else {
			// With a null flag, readObject never looks at the long for a null value, so 0 is
			// written; without one, writing Long.MIN_VALUE is what lets readObject return null.
			if (_hasNullSyntheticField)
				obj.writeLong(field, 0);
			else
				obj.writeLong(field, Long.MIN_VALUE);
		}
	}

	@Override
	public final byte[] toBytes(Object value, boolean utf8) {
		// A null value encodes as an empty byte array, not as eight bytes of nanoseconds.
		check(value, java.sql.Time.class);
		if (value != null)
			return NetObject.toBytes(DateConverter.toNanoseconds((java.sql.Time) value));
		else
			return DynamicType.EMPTY_BYTE_ARRAY;
	}

}
