/*
 * Stores Byte values, or any Number, as a single byte in a datastore object. Reads return null
 * only when the null synthetic field exists and is set; otherwise they box the stored byte. Writes
 * and toBytes both narrow with byteValue, so 300 is kept as 44.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

/**
 * Transcriber for java.lang.Byte
 */
final class ByteTranscriber extends AbstractNumberTranscriber {

    public ByteTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        return new Byte(obj.readByte(field));
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Number.class);
        // Null is written as byte 0. Without a null synthetic field, it therefore reads back as 0
        // and not null.
        obj.writeByte(field, value == null ? (byte) 0 : ((Number) value).byteValue());
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Number.class);
        // toBytes narrows the same way as writeObject and returns the shared empty array for null.
        return value != null ? NetObject.toBytes(((Number) value).byteValue())
                : DynamicType.EMPTY_BYTE_ARRAY;
    }

}
