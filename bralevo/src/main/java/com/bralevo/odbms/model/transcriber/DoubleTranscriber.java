package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

/**
 * Serializes a Double as an 8-byte IEEE 754 value.
 */
final class DoubleTranscriber extends AbstractTranscriber {

    public DoubleTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // Query literal type 2 is the floating type.
        super(hasNullSyntheticField, false, useDefaultAsNull, 2);
        SUPPORTED_QUERY_OPERATORS.set(0, 6);
        SUPPORTED_QUERY_OPERATORS.set(1001, 1006);
        SUPPORTED_QUERY_OPERATORS.set(2001, 2006);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        return new Double(obj.readDouble(field));
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Number.class);
        // A null value is stored as 0.0.
        obj.writeDouble(field, value == null ? 0d : ((Number) value).doubleValue());
    }

    /**
     * The bits of the double in the byte order of a long.
     */
    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Number.class);
        return value != null ? NetObject.toBytes(Double.doubleToLongBits(((Number) value).doubleValue()))
                : DynamicType.EMPTY_BYTE_ARRAY;
    }
}
