/*
 * Stores Date[] as an array of nanosecond longs, with Long.MIN_VALUE standing for a null element.
 * writeObject runs the inherited write step and converts the array to longs through DateConverter.
 * When configured, it also records a null-elements field. readObject reads the longs back with
 * getTimestamp and turns each non-sentinel value back into a Date. Read-side nulls come from the
 * sentinel in the values, not from the null-elements flags.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

import java.util.Date;

/**
 * A transcriber for java.util.Date[].
 * 
 */
public final class DateObjectArrayTranscriber extends AbstractObjectArrayTranscriber {


    public DateObjectArrayTranscriber(boolean hasNullSyntheticField,
        boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull,
            (byte) 8, 6, 9);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        DynamicType dyna = obj.readDynamicType(field);
        DynamicType nulls = _hasNullElementsSyntheticField ?
                obj.readNullElementsField(field) : DynamicType.NULL;

        // The element count is taken with type code 17, not the _typeCode of 8 given to the base
        // class.
        int len = dyna.size((byte) 17);
        nulls.size((byte) 18);
        java.util.Date[] value = new java.util.Date[len];
        for (int i = 0; i < len; i++) {
            // Long.MIN_VALUE marks a null element
            final long t = dyna.getTimestamp(i);
            // Millis 1500 were stored as 1,500,000,000 ns, and toDate divides by 1,000,000 to get
            // 1500 again.
            value[i] = (t == Long.MIN_VALUE) ? null : DateConverter.toDate(t);
        }
        return value;
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        // The result of this inherited call is not assigned, so the original value is what gets
        // converted below.
        writeObject(obj, field, value, Object[].class);
        Object[] array = (Object[]) value;
        // A null array is stored as an empty long array.
        obj.writeDynamicType(field, convert(array));

        if (_hasNullElementsSyntheticField) {
            // The null-elements field is built from the original Date array, not from the
            // converted longs.
            obj.writeNullElementsField(field, array);
        }
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Object[].class);
        // A null value yields the shared empty array. A non-null value goes through the same
        // conversion that writeObject uses.
        return value != null ? DynamicType.toBytes(convert((Object[]) value)) : DynamicType.EMPTY_BYTE_ARRAY;
    }

    /**
     * For example, [new Date(2), null] becomes [2,000,000, Long.MIN_VALUE]. A null array gives the
     * shared empty long array.
     */
    private long[] convert(Object[] array) {
        if (array == null) {
            return DynamicType.EMPTY_LONG_ARRAY;
        }
        final long[] nanos = new long[array.length];
        for (int i = 0; i < nanos.length; i++) {
            nanos[i] = array[i] == null ? Long.MIN_VALUE : DateConverter.toNanoseconds((Date) array[i]);
        }
        return nanos;
    }
}
