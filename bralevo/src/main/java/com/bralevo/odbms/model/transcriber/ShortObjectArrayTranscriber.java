/*
 * Reads Short[] values back from a field stored as an array of shorts. The field can carry an
 * optional null marker for the whole array and optional per-element null flags. Writing is left to
 * the inherited implementation.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

/**
 * Serializes a Short[] object.
 */
public final class ShortObjectArrayTranscriber
        extends AbstractObjectArrayTranscriber {

    public ShortObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField,
                useDefaultAsNull, (byte) 4, 6, 1);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(DatastoreObject obj,
            DatastoreSchemaField field) {
        // A set null marker means the whole array was null, so no data is read.
        if (_hasNullSyntheticField) {
            if (obj.readNullField(field)) {
                return null;
            }
        }
        final DynamicType dyna = obj.readDynamicType(field);
        final DynamicType nulls = _hasNullElementsSyntheticField ?
                    obj.readNullElementsField(field) : DynamicType.NULL;
        final int len = dyna.size(_typeCode);
        // The flags may cover fewer positions than the data, and positions past nlen count as
        // non-null.
        final int nlen = nulls.size((byte) 18);
        final Short[] value = new Short[len];
        for (int i = 0; i < len; i++) {
            // For data {5, 0, 7} with flags {false, true}, the result is {5, null, 7}.
            value[i] = (i < nlen && nulls.getBoolean(i)) ? null
                    : new Short(dyna.getShort(i));
        }
        return value;
    }

}
