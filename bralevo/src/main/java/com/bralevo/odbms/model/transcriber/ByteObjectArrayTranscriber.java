/*
 * Reads Byte[] fields by merging the stored byte values with an optional dynamic type of null
 * flags, one per element.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

public final class ByteObjectArrayTranscriber extends AbstractObjectArrayTranscriber {

    public ByteObjectArrayTranscriber(boolean hasNullSyntheticField,
                                      boolean hasNullElementsSyntheticField,
                                      boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField,
                useDefaultAsNull, (byte) 2, -1);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        DynamicType dyna = obj.readDynamicType(field);
        DynamicType nulls =
                _hasNullElementsSyntheticField ? obj.readNullElementsField(field) : DynamicType.NULL;
        // The values are sized with the transcriber's type code, but the flags with code 18.
        // Element i is null only when i falls within the size of the flags and its flag is set, so
        // values [1, 2] with flags [true] read as [null, 2].
        int len = dyna.size(_typeCode);
        int nlen = nulls.size((byte) 18);
        Byte[] value = new Byte[len];
        for (int i = 0; i < len; i++) {
            value[i] = i < nlen && nulls.getBoolean(i) ? null
                    : new Byte(dyna.getByte(i));
        }
        return value;
	}	
}
