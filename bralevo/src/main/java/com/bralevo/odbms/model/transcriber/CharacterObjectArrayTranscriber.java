/*
 * Reads Character[] fields by combining the field's value dynamic type with an optional
 * null-elements dynamic type. Writing and byte conversion come from the base class.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

/**
 * A transcriber for java.lang.Character[].
 * 
 */
public final class CharacterObjectArrayTranscriber extends AbstractObjectArrayTranscriber {

    public CharacterObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
            super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull,
                (byte) 5, 6, 1);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        // Without a null-elements field, the shared DynamicType.NULL stands in for the flags.
        DynamicType dyna = obj.readDynamicType(field);
        DynamicType nulls = _hasNullElementsSyntheticField ?
            obj.readNullElementsField(field) : DynamicType.NULL;

        int len = dyna.size(_typeCode);
        // nlen bounds the flag lookup. If the flags are shorter than the values, the trailing
        // elements are read as characters rather than null.
        int nlen = nulls.size((byte) 18);
        Character[] value = new Character[len];
        for (int i = 0; i < len; i++) {
            // An element becomes null only when its flag exists and is true; otherwise the stored
            // char is boxed.
            value[i] = (i < nlen && nulls.getBoolean(i)) ?
                null : new Character(dyna.getChar(i));
        }
        return value;
    }


}
