/*
 * Supplies byte transcribers for single Byte values, primitive byte[] arrays and Byte[] object
 * arrays, caching one instance per flag combination in each shape. Unlike the boolean adapter it
 * keeps no schema class, because the object-array transcriber it creates uses a fixed type code.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

final class ByteAdapter extends AbstractTranscriberAdapter {

    static final DynamicType NULL = new DynamicType(null, (byte)2);

    private ByteTranscriber[] singletons = new ByteTranscriber[4];
    private BytePrimitiveArrayTranscriber[] primitiveArraySingletons =
            new BytePrimitiveArrayTranscriber[4];
    private ByteObjectArrayTranscriber[] objectArraySingletons =
            new ByteObjectArrayTranscriber[8];

    ByteAdapter(PrimitiveSchemaClass domain) {
        super(new Class[]{
                    byte.class, Byte.class,
                    byte[].class, Byte[].class
                }, domain);
    }

    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // The slot is 1 for the null marker plus 2 for default-as-null, giving 0 to 3; with only
        // default-as-null set, slot 2 is used.
        int idx = (hasNullSyntheticField ? 1 : 0);
        idx += (useDefaultAsNull ? 2 : 0);
        if (singletons[idx] == null) {
            singletons[idx] = new ByteTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return singletons[idx];
    }

    public final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // Uses the same slot scheme but a separate table, so primitive-array and single-value
        // transcribers are never mixed up.
        int idx = (hasNullSyntheticField ? 1 : 0);
        idx += (useDefaultAsNull ? 2 : 0);
        if (primitiveArraySingletons[idx] == null) {
            primitiveArraySingletons[idx] = new BytePrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return primitiveArraySingletons[idx];
    }

    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
                                              boolean hasNullElementsSyntheticField,
                                              boolean useDefaultAsNull) {
        // Bits 1, 2 and 4 stand for the null marker, null elements and default-as-null, giving
        // slots 0 to 7; the null marker plus default-as-null selects slot 5.
        int idx = (hasNullSyntheticField ? 1 : 0);
        idx += (hasNullElementsSyntheticField ? 2 : 0);
        idx += (useDefaultAsNull ? 4 : 0);
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] = new ByteObjectArrayTranscriber(hasNullSyntheticField,
                                              hasNullElementsSyntheticField, useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }
}
