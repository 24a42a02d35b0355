/*
 * Stores java.sql.Date arrays as arrays of long timestamps produced by DateConverter, with
 * Long.MIN_VALUE marking a null element. writeObject converts and writes the array, and also
 * writes per-element null flags when that field exists. readObject takes nulls from the
 * Long.MIN_VALUE entries and does not read those flags. A null array is written as the empty long
 * array, and toBytes returns the empty byte array for it.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

import java.sql.Date;

/**
 * Stores a java.sql.Date[] object.
 */
public final class SqlDateObjectArrayTranscriber extends AbstractTranscriber {

    public SqlDateObjectArrayTranscriber(boolean hasNullSyntheticField,
                boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField,
                useDefaultAsNull, -1);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField) {
            if (obj.readNullField(field)) {
                return null;
            }
        }
        final DynamicType dyna = obj.readDynamicType(field);
        final int len = dyna.size((byte)17);
        final Date[] value = new Date[len];
        for (int i = 0; i < len; i++) {
            long t = dyna.getTimestamp(i);
            // Long.MIN_VALUE is the null element marker written by convert.
            value[i] = t == Long.MIN_VALUE ? null : DateConverter.toSqlDate(t);
        }
        return value;
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field,
                                  Object value) {
        // Object[] is the expected type here, so any object array is accepted, while convert casts
        // each non-null element to java.util.Date.
        writeObject(obj, field, value, Object[].class);
        final Object[] array = (Object[]) value;
        obj.writeDynamicType(field, convert(array));
        if (_hasNullElementsSyntheticField) {
            obj.writeNullElementsField(field, array);
        }
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Object[].class);
        return value != null ? DynamicType.toBytes(convert((Object[])
                value)) : DynamicType.EMPTY_BYTE_ARRAY;
    }

    /**
     * Maps each element through DateConverter.toNanoseconds. For {d, null} the result is
     * {toNanoseconds(d), Long.MIN_VALUE}.
     */
    private long[] convert(Object[] array) {
        if (array == null) {
            return DynamicType.EMPTY_LONG_ARRAY;
        }
        final long[] nanos = new long[array.length];
        for (int i = 0; i < nanos.length; i++) {
            nanos[i] = array[i] == null ? Long.MIN_VALUE :
                    DateConverter.toNanoseconds((java.util.Date) array[i]);
        }
        return nanos;
    }

}
