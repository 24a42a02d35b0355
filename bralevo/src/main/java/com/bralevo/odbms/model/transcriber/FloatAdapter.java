/*
 * Supplies cached transcribers for float, Float, float[] and Float[], all under the O_FLOAT schema
 * class. Each factory method maps its boolean flags to a slot in one cache array for that kind of
 * transcriber. It builds the instance on the first request and returns it again on later requests.
 * Because flags are fixed per instance, every flag combination gets its own cached transcriber.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

/**
 * The three caches start empty and fill only as flag combinations are requested.
 */
final class FloatAdapter extends AbstractTranscriberAdapter {

    
    /**
     * Null dynamic type tagged with type code 14, the code FloatObjectArrayTranscriber passes to
     * its base class.
     */
    static final DynamicType NULL = new DynamicType(null, (byte) 14);

    /**
     * Array of singletons. There are once for each possible combination of
     * boolean flags.
     */
    private FloatTranscriber[] singletons = new FloatTranscriber[4];
    /**
     * Four slots for float[] transcribers, indexed by two flags.
     */
    private FloatPrimitiveArrayTranscriber[] primitiveArraySingletons =
        new FloatPrimitiveArrayTranscriber[4];
    /**
     * Eight slots for the three object-array flags.
     */
    private FloatObjectArrayTranscriber[] objectArraySingletons =
            new FloatObjectArrayTranscriber[8];

    FloatAdapter() {
        super(new Class[]{float.class, Float.class, float[].class,  Float[].class}, 
        PrimitiveSchemaClass.O_FLOAT);
    }

    @Override
    public final Transcriber newObjectTranscriber(
        boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // hasNullSyntheticField adds 1 and useDefaultAsNull adds 2. For example, only
        // hasNullSyntheticField selects slot 1.
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += useDefaultAsNull ? 2 : 0;
        if (singletons[idx] == null) {
            singletons[idx] = new FloatTranscriber(
                hasNullSyntheticField, useDefaultAsNull);
        }
        return singletons[idx];
    }

    @Override
    public final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField,
        boolean useDefaultAsNull) {
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += useDefaultAsNull ? 2 : 0;
        if (primitiveArraySingletons[idx] == null) {
            primitiveArraySingletons[idx] = new FloatPrimitiveArrayTranscriber(
                hasNullSyntheticField, useDefaultAsNull);
        }
        return primitiveArraySingletons[idx];
    }

    @Override
    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
        boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        // The flags add 1, 2 and 4. For example, hasNullElementsSyntheticField with
        // useDefaultAsNull selects slot 6.
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += hasNullElementsSyntheticField ? 2 : 0;
        idx += useDefaultAsNull ? 4 : 0;
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] = new FloatObjectArrayTranscriber(
                hasNullSyntheticField,  hasNullElementsSyntheticField, useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }
}
