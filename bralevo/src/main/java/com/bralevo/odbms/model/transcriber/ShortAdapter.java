/*
 * Hands out shared transcribers for short, Short, short[] and Short[] values. Each variant is
 * created on first request and reused afterwards. Every cache is indexed by treating the boolean
 * options as bits, so each combination of options has its own slot.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

final class ShortAdapter extends AbstractTranscriberAdapter {

    final static DynamicType NULL = new DynamicType(null, (byte) 4);

    /**
     * Four slots: the null marker field sets bit 0 and useDefaultAsNull sets bit 1.
     */
    private ShortTranscriber[] singletons = new ShortTranscriber[4];

    private ShortPrimitiveArrayTranscriber[] primitiveArraySingletons =
            new ShortPrimitiveArrayTranscriber[4];

    /**
     * Eight slots, because object arrays add a third flag, the null-elements field, as bit 2.
     */
    private ShortObjectArrayTranscriber[] objectArraySingletons =
            new ShortObjectArrayTranscriber[8];

    ShortAdapter(PrimitiveSchemaClass domain) {
        super(new Class[]{short.class, Short.class, short[].class, Short[].class}, domain);
    }

    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // For example, a null marker without useDefaultAsNull gives index 1, and both flags
        // together give 3.
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += useDefaultAsNull ? 2 : 0;
        if (singletons[idx] == null) {
            singletons[idx] = new ShortTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return singletons[idx];
    }

    public final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += useDefaultAsNull ? 2 : 0;
        if (primitiveArraySingletons[idx] == null) {
            primitiveArraySingletons[idx] =
                    new ShortPrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return primitiveArraySingletons[idx];
    }

    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
                                  boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += hasNullElementsSyntheticField ? 2 : 0;
        // A null marker plus useDefaultAsNull, without a null-elements field, gives 1 + 4 = 5.
        idx += useDefaultAsNull ? 4 : 0;
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] = new ShortObjectArrayTranscriber(hasNullSyntheticField,
                    hasNullElementsSyntheticField, useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }


}
