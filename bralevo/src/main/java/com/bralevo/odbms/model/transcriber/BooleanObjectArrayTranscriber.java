/*
 * Reads and encodes Boolean[] fields whose element nulls are kept as an optional second dynamic
 * type of flags next to the values. Reading merges the two into one Boolean[]. Query literals are
 * built directly as a header followed by one long per element.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

import java.nio.ByteBuffer;

public final class BooleanObjectArrayTranscriber extends AbstractObjectArrayTranscriber {

    public BooleanObjectArrayTranscriber(boolean hasNullSyntheticField,
                                         boolean hasNullElementsSyntheticField,
                                         boolean useDefaultAsNull, PrimitiveSchemaClass domain) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField,
                useDefaultAsNull, domain.getTypeCode(), 6, 8);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        // The null flags come from a separate field only when that field exists; otherwise
        // DynamicType.NULL is used. Element i is null only if i falls within the size of the flags
        // and its flag is true, so values [t, f, t] with flags [false, true] read as [TRUE, null,
        // TRUE].
        DynamicType dyna = obj.readDynamicType(field);
        DynamicType nulls =
                _hasNullElementsSyntheticField ? obj.readNullElementsField(field) : DynamicType.NULL;
        int len = dyna.size(_typeCode);
        int nlen = nulls.size(_typeCode);
        Boolean[] value = new Boolean[len];
        for (int i = 0; i < len; i++) {
            value[i] = i < nlen && nulls.getBoolean(i) ? null
                    : new Boolean(dyna.getBoolean(i));
        }
        return value;
    }

    /**
     * The layout is an int 12, then the element count, then an 8-byte 1 or 0 for each element, and
     * a null Boolean encodes as 0. Two elements give 8 + 16 = 24 bytes. Any other type, null
     * included, throws.
     */
    public byte[] toQueryLiteral(Object value, boolean unusedForBooleans) {
        int prefix = 4+4;
        int step = 8; // one long 
        if(value instanceof Boolean[]) {
            Boolean[] vals = (Boolean[]) value;
            byte[] arr = new byte[prefix + (step * vals.length)];
            ByteBuffer bb = ByteBuffer.wrap(arr);
            bb.putInt(12);
            bb.putInt(vals.length);
            for (int i = 0; i < vals.length; i++) {
                bb.putLong(Boolean.TRUE.equals(vals[i]) ? 1L : 0L);
            }
            return arr;
        } else if (value instanceof boolean[]) {
            boolean[] vals = (boolean[]) value;
            byte[] arr = new byte[prefix + (step * vals.length)];
            ByteBuffer bb = ByteBuffer.wrap(arr);
            bb.putInt(12);
            bb.putInt(vals.length);
            for (int i = 0; i < vals.length; i++) {
                bb.putLong(vals[i]? 1L : 0L);
            }
            return arr;
        } else {
            throw new RuntimeException("illegal type passed: "
                    + (value == null ? "<null>" : value.getClass().getName()));
        }
    }
}
