/*
 * Stores each Date field as one long of nanoseconds, converted by DateConverter, and rebuilds the
 * Date on read. Null is marked by the synthetic null field when there is one, otherwise by
 * Long.MIN_VALUE in the long itself, so reads and writes must agree on _hasNullSyntheticField.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

import java.util.Date;

/**
 * Serializes a java.util.Date as a <tt>long</tt> of nanoseconds since the
 * epoch.
 */
final class DateTranscriber extends AbstractTranscriber {

    public DateTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, 1);
        SUPPORTED_QUERY_OPERATORS.set(0, 6);
        SUPPORTED_QUERY_OPERATORS.set(1001, 1006);
        // Dates accept the same comparison and arithmetic operator ranges as the floating
        // transcribers.
        SUPPORTED_QUERY_OPERATORS.set(2001, 2006);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        // Reached only when there is no marker field or the marker says the value is present.
        final long x = obj.readLong(field);
        // Without a null marker field, Long.MIN_VALUE is the in-band null.
        if (!_hasNullSyntheticField && x == Long.MIN_VALUE) {
            return null;
        }
        return DateConverter.toDate(x);
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Date.class);
        if (value != null) {
            obj.writeLong(field, DateConverter.toNanoseconds((Date) value));
        } else {
            // With a null marker field the long is only a placeholder.
            obj.writeLong(field, _hasNullSyntheticField ? 0L : Long.MIN_VALUE);
        }
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Date.class);
        // Gives the same nanosecond long as the stored value; a null Date gives no bytes, not
        // Long.MIN_VALUE.
        return value != null ? NetObject.toBytes(DateConverter.toNanoseconds((Date) value))
                : DynamicType.EMPTY_BYTE_ARRAY;
    }
}
