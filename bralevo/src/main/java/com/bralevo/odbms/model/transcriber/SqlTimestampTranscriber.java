/*
 * Stores a single java.sql.Timestamp as one long of nanoseconds and reads it back through
 * DateConverter. Null is stored in one of two ways, depending on whether the field has a null
 * synthetic field. The constructor registers the query operator codes this field accepts, and the
 * read, write and byte-encoding paths all share the same nanosecond conversion.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

import java.sql.Timestamp;

/**
 * Transcriber mapping the representation of a date in Java as millisecond
 * since the epoch to the datastore's native representation as
 * nanoseconds since the epoch.
 *
 */
public final class SqlTimestampTranscriber extends AbstractTranscriber {

	public SqlTimestampTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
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
		assert obj != null;
		assert field != null;
		assert field.getCardinality() == 1;
		// With a null synthetic field, the flag alone decides nullness, so the stored long is not
		// read for a null value.
		if (_hasNullSyntheticField && obj.readNullField(field)) return null;
		long x = obj.readLong(field);
		// Without a null flag, Long.MIN_VALUE is the null marker written below; with a flag, the
		// same long is converted to a Timestamp.
		if (!_hasNullSyntheticField && x == Long.MIN_VALUE) return null;
		return DateConverter.toSqlTimestamp(x);
	}

	@Override
	public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
		writeObject(obj, field, value, java.sql.Timestamp.class);
		if (value != null) {
			// The conversion goes through DateConverter to nanoseconds, so precision finer than a
			// millisecond that the Timestamp holds is passed on to that conversion.
			long l = DateConverter.toNanoseconds((java.sql.Timestamp) value);
			obj.writeLong(field, l);
		} else {
			// With a null flag, 0 is only a placeholder beside the flag; without one,
			// Long.MIN_VALUE is the only sign of null that readObject can see.
			if (_hasNullSyntheticField)
				obj.writeLong(field, 0);
			else
				obj.writeLong(field, Long.MIN_VALUE);
		}
	}

	@Override
	public final byte[] toBytes(Object value, boolean utf8) {
		// Null gives an empty byte array, while a Timestamp gives the NetObject encoding of its
		// nanosecond long.
		check(value, java.sql.Timestamp.class);
		if (value != null)
			return NetObject.toBytes(DateConverter.toNanoseconds((java.sql.Timestamp) value));
		else
			return DynamicType.EMPTY_BYTE_ARRAY;
	}

}
