/*
 * Converts a date attribute value into a tracked copy bound to an owning StateManager and absolute
 * attribute number. The runtime class must match exactly, and each plain or already-tracked date
 * becomes a new instance of the matching tracked type. Arrays of these types are rebuilt element
 * by element through the same method. Any other class is rejected with an exception.
 */
package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.spi.StateManager;

import java.lang.reflect.Array;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Factory for translating the given date field values to the proper tracked date.
 * All date instances which are the base class in {@link java.util.Date}s class
 * hierarchy are supported.
 *
 */
public class TrackedDateFactory {
	public static Object getTrackedDate(StateManager owner, int absAttrNo, Object value) {
		if (value == null) return null;
		if (value.getClass() == java.util.Date.class || value.getClass() == TrackedUtilDate.class) {
			// An already tracked value is copied too, so the result is a fresh instance tied to
			// the given owner and attribute.
			return new TrackedUtilDate(((java.util.Date) value).getTime(), owner, absAttrNo);
		}
		if (value.getClass() == java.sql.Date.class || value.getClass() == TrackedSqlDate.class) {
			return new TrackedSqlDate(((java.sql.Date) value).getTime(), owner, absAttrNo);
		}
		if (value.getClass() == java.sql.Time.class || value.getClass() == TrackedSqlTime.class) {
			return new TrackedSqlTime(((java.sql.Time) value).getTime(), owner, absAttrNo);
		}
		if (value.getClass() == java.sql.Timestamp.class || value.getClass() == TrackedSqlTimestamp.class) {
			java.sql.Timestamp ts = (java.sql.Timestamp) value;
			// The nanosecond field is passed separately because getTime alone keeps only
			// millisecond precision.
			return new TrackedSqlTimestamp(ts.getTime(), ts.getNanos(), owner, absAttrNo);
		}
		if (value.getClass() == java.util.Date[].class || value.getClass() == TrackedUtilDate[].class ||
				value.getClass() == java.sql.Date[].class || value.getClass() == TrackedSqlDate[].class ||
				value.getClass() == java.sql.Time[].class || value.getClass() == TrackedSqlTime[].class ||
				value.getClass() == java.sql.Timestamp[].class || value.getClass() == TrackedSqlTimestamp[].class) {
			Object[] values = (Object[]) value;
			// The new array keeps the input's component type, so a TrackedUtilDate[] stays a
			// TrackedUtilDate[], and null elements stay null through the recursive call.
			Object[] dates =
					(Object[]) Array.newInstance(value.getClass().getComponentType(), values.length);
			for (int i = 0; i < dates.length; i++) {
				dates[i] = getTrackedDate(owner, absAttrNo, values[i]);
			}
			return dates;
		}
		throw new RuntimeException("internal error, unexpected type: " + value.getClass().getName());
	}
}
