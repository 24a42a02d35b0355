package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

/**
 * Serializes a Float as a 4-byte IEEE 754 value.
 */
final class FloatTranscriber extends AbstractTranscriber {

    public FloatTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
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
        return new Float(obj.readFloat(field));
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Number.class);
        // A null value is stored as 0.0f. floatValue narrows a Double.
        obj.writeFloat(field, value == null ? 0f : ((Number) value).floatValue());
    }

    /**
     * The bits of the float in the byte order of an int.
     */
    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Number.class);
        return value != null ? NetObject.toBytes(Float.floatToIntBits(((Number) value).floatValue()))
                : DynamicType.EMPTY_BYTE_ARRAY;
    }

    /**
     * Floating literals are doubles, so the float is widened first.
     */
    @Override
    public byte[] toQueryLiteral(Object value, boolean utf8) {
        check(value, Number.class);
        return value != null ? NetObject.toBytes(Double.doubleToLongBits(((Number) value).doubleValue()))
                : DynamicType.EMPTY_BYTE_ARRAY;
    }
}
