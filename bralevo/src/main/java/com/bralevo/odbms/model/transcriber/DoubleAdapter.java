/*
 * Supplies cached transcribers for double, Double, double[] and Double[], all under the O_DOUBLE
 * schema class. Each factory method turns its boolean flags into an index into one cache array for
 * that kind of transcriber. It builds an instance the first time a flag combination is requested
 * and returns that same instance on later calls. Because a transcriber keeps its flags, every
 * combination gets its own instance.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

/**
 * An adapter for java.lang.Double and primitive double.
 * 
 */
final class DoubleAdapter extends AbstractTranscriberAdapter {

    
    /**
     * Null dynamic type tagged with type code 13, the code DoubleObjectArrayTranscriber passes to
     * its base class.
     */
    static final DynamicType NULL = new DynamicType(null, (byte) 13);

    /**
     * Array of singletons. There are once for each possible combination of
     * boolean flags.
     */
    private DoubleTranscriber[] singletons = new DoubleTranscriber[4];
    /**
     * Four slots for double[] transcribers, indexed by the same two flags as singletons.
     */
    private DoublePrimitiveArrayTranscriber[] primitiveArraySingletons =
        new DoublePrimitiveArrayTranscriber[4];
    /**
     * Eight slots, since object-array transcribers depend on three flags.
     */
    private DoubleObjectArrayTranscriber[] objectArraySingletons =
            new DoubleObjectArrayTranscriber[8];

    DoubleAdapter() {
        super(new Class[]{double.class, Double.class, double[].class,
            Double[].class}, PrimitiveSchemaClass.O_DOUBLE);
    }

    @Override
    public final Transcriber newObjectTranscriber(
        boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // hasNullSyntheticField adds 1 and useDefaultAsNull adds 2. For example, both true selects
        // slot 3.
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += useDefaultAsNull ? 2 : 0;
        if (singletons[idx] == null) {
            singletons[idx] = new DoubleTranscriber(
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
            primitiveArraySingletons[idx] = new DoublePrimitiveArrayTranscriber(
                hasNullSyntheticField, useDefaultAsNull);
        }
        return primitiveArraySingletons[idx];
    }

    @Override
    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
        boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        // The flags add 1, 2 and 4. For example, only useDefaultAsNull set selects slot 4.
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += hasNullElementsSyntheticField ? 2 : 0;
        idx += useDefaultAsNull ? 4 : 0;
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] = new DoubleObjectArrayTranscriber(
                hasNullSyntheticField,  hasNullElementsSyntheticField, useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }
}
