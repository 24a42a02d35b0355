package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

/**
 * Serializes a Character as an unsigned 2-byte value.
 */
final class CharacterTranscriber extends AbstractTranscriber {

    public CharacterTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // A char is queried as an integral value, like the elements of char arrays.
        super(hasNullSyntheticField, false, useDefaultAsNull, 1);
        SUPPORTED_QUERY_OPERATORS.set(0, 6);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        return new Character(obj.readChar(field));
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Character.class);
        // A null value is stored as the char 0.
        obj.writeChar(field, value == null ? (char) 0 : ((Character) value).charValue());
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Character.class);
        return value != null ? NetObject.toBytes((short) ((Character) value).charValue())
                : DynamicType.EMPTY_BYTE_ARRAY;
    }

    /**
     * The literal is the char code widened to a long, so 'A' gives 65L.
     */
    @Override
    public byte[] toQueryLiteral(Object value, boolean utf8) {
        check(value, Character.class);
        return value != null ? NetObject.toBytes((long) ((Character) value).charValue())
                : DynamicType.EMPTY_BYTE_ARRAY;
    }
}
