/*
 * Hands out shared transcribers for Timestamp and Timestamp[] fields. Each combination of flags is
 * created at most once and then cached in an array whose index treats each boolean flag as one
 * bit.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;

import java.sql.Timestamp;

/**
 * Adapter that creates transcribers for <tt>java.sql.Timestamp</tt> and
 * <tt>java.sql.Timestamp[]</tt>.
 *
 */
final class SqlTimestampAdapter extends AbstractDateTimeTranscriberAdapter {

	private SqlTimestampTranscriber[] singletons;

	private SqlTimestampObjectArrayTranscriber[] objectArraySingletons;

	SqlTimestampAdapter() {
		super(new Class[]{Timestamp.class, Timestamp[].class}, PrimitiveSchemaClass.O_TIMESTAMP);
		// The array sizes match the number of flags: two flags give four slots and three flags
		// give eight.
		this.singletons = new SqlTimestampTranscriber[2 * 2];
		this.objectArraySingletons = new SqlTimestampObjectArrayTranscriber[2 * 2 * 2];
	}

	@Override
	final Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
		// Value 1 stands for hasNullSyntheticField and value 2 for useDefaultAsNull, so true and
		// true give index 3, and false and false give index 0.
		int idx = hasNullSyntheticField ? 1 : 0;
		idx += useDefaultAsNull ? 2 : 0;
		if (singletons[idx] == null) singletons[idx] = new SqlTimestampTranscriber(hasNullSyntheticField, useDefaultAsNull);
		return singletons[idx];
	}

	@Override
	final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
			boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
		// Values 1, 2 and 4 encode the three flags. For example, false, true and true give 0 + 2 +
		// 4 = 6, so each of the eight combinations has its own slot.
		int idx = hasNullSyntheticField ? 1 : 0;
		idx += hasNullElementsSyntheticField ? 2 : 0;
		idx += useDefaultAsNull ? 4 : 0;
		if (objectArraySingletons[idx] == null) objectArraySingletons[idx] = new SqlTimestampObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
		return objectArraySingletons[idx];
	}

}
