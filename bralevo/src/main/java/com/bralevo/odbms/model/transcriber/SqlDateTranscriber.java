/*
 * Stores one java.sql.Date as the long from DateConverter.toNanoseconds and converts it back with
 * DateConverter.toSqlDate. Null is recorded in one of two ways. With a null marker field, 0 is
 * written and the marker decides on read. Without one, Long.MIN_VALUE is written and read back as
 * null. The constructor registers its supported query operator codes in the inherited bitset.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

import java.sql.Date;

/**
 * Serializes a Date object as a <tt>long</tt> primitive.
 */
public final class SqlDateTranscriber extends AbstractTranscriber {

    public SqlDateTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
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

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        assert obj != null;
        assert field != null;
        // Only single-valued fields are accepted, which is checked only when assertions are
        // enabled.
        assert field.getCardinality() == 1;
        if (_hasNullSyntheticField) {
            if (obj.readNullField(field)) {
                return null;
            }
        }
        final long x = obj.readLong(field);
        // Without a marker field, Long.MIN_VALUE is the null value that writeObject stores for
        // null.
        if (!_hasNullSyntheticField && x == Long.MIN_VALUE) {
            return null;
        }
        return DateConverter.toSqlDate(x);
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Date.class);
        if (value != null) {
            obj.writeLong(field, DateConverter.toNanoseconds((Date) value));
        } else if (_hasNullSyntheticField) {
            // readObject consults the marker field for null here, so this stored long is never
            // converted on read.
            obj.writeLong(field, 0L);
        } else {
            obj.writeLong(field, Long.MIN_VALUE);
        }
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Date.class);
        if (value != null) {
            return NetObject.toBytes(DateConverter.toNanoseconds((Date) value));
        } else {
            // Null gives the empty byte array rather than the Long.MIN_VALUE marker.
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

}
