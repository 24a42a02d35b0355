package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

/**
 * This transcriber + adapter handles int, Integer, int[] and Integer[] values.
 */
final class IntegerAdapter extends AbstractTranscriberAdapter {

    /**
     * Shared empty DynamicType carrying type code 6, the same element code
     * IntegerObjectArrayTranscriber passes.
     */
    static final DynamicType NULL = new DynamicType(null, (byte) 6);

    /**
     * Cache of Transcriber singletons, indexed by the combination of flags.
     */
    private IntegerTranscriber[] singletons = new IntegerTranscriber[4];

    /**
     * Cache of Transcriber singletons for primitive arrays, indexed by the
     * combination of flags.
     */
    private IntegerPrimitiveArrayTranscriber[] primitiveArraySingletons = new IntegerPrimitiveArrayTranscriber[4];

    /**
     * Cache of Transcriber singletons for object arrays, indexed by the
     * combination of flags.
     */
    private IntegerObjectArrayTranscriber[] objectArraySingletons = new IntegerObjectArrayTranscriber[8];

    /**
     * The constructor
     */
    IntegerAdapter(PrimitiveSchemaClass domain) {
        // Primitive and boxed forms, both scalar and array, all route to this adapter.
        super(new Class[] {int.class, Integer.class, int[].class, Integer[].class}, domain);
    }

    /**
     * Returns the cached transcriber for the given flags, creating it on first use.
     */
    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // The flags are packed as bits: null field = 1, default-as-null = 2. That gives 0..3,
        // which fits the 4-slot cache. Both set gives 3.
        int idx = (hasNullSyntheticField ? 1 : 0);
        idx += (useDefaultAsNull ? 2 : 0);
        // The lazy fill is unsynchronized. Concurrent first calls may each build an instance, and
        // the last store is kept.
        if (singletons[idx] == null) {
            singletons[idx] = new IntegerTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return singletons[idx];
    }

    /**
     * Returns the cached transcriber for the given flags, creating it on first use.
     */
    public final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        int idx = (hasNullSyntheticField ? 1 : 0);
        idx += (useDefaultAsNull ? 2 : 0);
        if (primitiveArraySingletons[idx] == null) {
            primitiveArraySingletons[idx] = new IntegerPrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return primitiveArraySingletons[idx];
    }
    /**
     * Returns the cached transcriber for the given flags, creating it on first use.
     */
    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        int idx = (hasNullSyntheticField ? 1 : 0);
        idx += (hasNullElementsSyntheticField ? 2 : 0);
        // A third flag takes bit value 4, so idx spans 0..7 for the 8-slot cache. For example,
        // null field plus default-as-null gives 1 + 4 = 5.
        idx += (useDefaultAsNull ? 4 : 0);
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] = new IntegerObjectArrayTranscriber(hasNullSyntheticField,
                    hasNullElementsSyntheticField, useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }

}
