/*
 * Handles boolean[] fields stored as a dynamic type, with no nulls per element. Only the whole
 * field can be null, through the optional null marker.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

public final class BooleanPrimitiveArrayTranscriber extends AbstractTranscriber {

    public BooleanPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull,
                6, 8);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        return obj.readDynamicTypeAsBooleanArray(field);
    }

    /**
     * What gets stored is the result of the base writeObject cast to boolean[], which need not be
     * the value passed in.
     */
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        value = super.writeObject(obj, field, value,boolean[].class);
        obj.writeDynamicType(field, (boolean[]) value);
    }

    /**
     * Null encodes to the empty byte array; any other value goes through DynamicType's boolean[]
     * encoding.
     */
    public final byte[] toBytes(Object value, boolean unusedForBooleans) {
        this.check(value, boolean[].class);
        return value != null ? DynamicType.toBytes((boolean[]) value) : DynamicType.EMPTY_BYTE_ARRAY;
    }
}
