/*
 * Stores one Number as a short, truncating wider values through shortValue, and reads it back as a
 * Short. A null value is written as 0. readObject returns null only when the null marker field is
 * present and set; otherwise it returns the stored short.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

/**
 * Serializes a short object as a <tt>short</tt> primitive.
 */
final class ShortTranscriber extends AbstractNumberTranscriber {

    public ShortTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField) {
            if (obj.readNullField(field)) {
                return null;
            }
        }
        return new Short(obj.readShort(field));
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field,
                                  Object value) {
        writeObject(obj, field, value, Number.class);
        // shortValue keeps the low 16 bits, so 70000 is stored as 70000 - 65536 = 4464.
        obj.writeShort(field, value == null ? (short) 0 : ((Number) value).shortValue());
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Number.class);
        // A null value gives the empty byte array.
        return value != null ? NetObject.toBytes(((Number) value).shortValue()) : DynamicType.EMPTY_BYTE_ARRAY;
    }

}
