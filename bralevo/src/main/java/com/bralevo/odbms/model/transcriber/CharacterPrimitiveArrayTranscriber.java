/*
 * Maps char[] fields to and from a datastore object's dynamic-type slot. Null handling follows the
 * null synthetic field. Writes store whatever the inherited writeObject returns. toBytes returns
 * the shared empty array for null. No toQueryLiteral override appears here, so the inherited one
 * applies.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

/**
 * A transcriber for char[].
 * 
 */
public final class CharacterPrimitiveArrayTranscriber extends AbstractTranscriber {

    public CharacterPrimitiveArrayTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, 6, 1);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        // Conversion to char[] is done inside DatastoreObject, not here.
        return obj.readDynamicTypeAsCharArray(field);
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        // The cast applies to the inherited call's result, which is the value actually stored.
        value = writeObject(obj, field, value, char[].class);
        obj.writeDynamicType(field, (char[]) value);
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, char[].class);
        return value != null ? DynamicType.toBytes((char[]) value) : DynamicType.EMPTY_BYTE_ARRAY;
    }


}
