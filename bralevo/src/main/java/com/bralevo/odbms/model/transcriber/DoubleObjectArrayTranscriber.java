/*
 * Reads Double[] fields by pairing the value dynamic type with an optional null-elements dynamic
 * type. Element i is null only when a flag at i exists and is true. Writing and byte conversion
 * are inherited.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

/**
 * A transcriber for java.lang.Double[].
 * 
 */
public final class DoubleObjectArrayTranscriber extends AbstractObjectArrayTranscriber {

    public DoubleObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
            super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull,
                (byte) 13, 6, 2);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        DynamicType dyna = obj.readDynamicType(field);
        // When no null-elements field exists, the shared DynamicType.NULL takes the place of the
        // flags.
        DynamicType nulls = _hasNullElementsSyntheticField ?
            obj.readNullElementsField(field) : DynamicType.NULL;

        int len = dyna.size(_typeCode);
        int nlen = nulls.size((byte) 18);
        Double[] value = new Double[len];
        for (int i = 0; i < len; i++) {
            // Indexes at or beyond nlen have no flag, so they are read as doubles.
            value[i] = (i < nlen && nulls.getBoolean(i)) ?
                null : new Double(dyna.getDouble(i));
        }
        return value;
    }

}
