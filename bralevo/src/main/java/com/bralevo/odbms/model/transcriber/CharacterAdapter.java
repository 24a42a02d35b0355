/*
 * Hands out cached transcribers for char, Character, char[] and Character[], all registered under
 * the O_U2B schema class. Each factory method packs its boolean flags into an index into one cache
 * array per transcriber kind. It creates the transcriber on the first request for that combination
 * and returns the same instance after that. The flags are baked into each cached transcriber, so
 * requests with different flags get different instances.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

/**
 * An adapter for the character types.
 */
final class CharacterAdapter extends AbstractTranscriberAdapter {

    
    /**
     * Null dynamic type tagged with type code 5, the same code CharacterObjectArrayTranscriber
     * passes to its base class.
     */
    static final DynamicType NULL = new DynamicType(null, (byte) 5);

    /**
     * Array of singletons. There are once for each possible combination of
     * boolean flags.
     */
    private CharacterTranscriber[] singletons = new CharacterTranscriber[4];
    /**
     * Four slots for char[] transcribers, indexed by two flags in the same way as singletons.
     */
    private CharacterPrimitiveArrayTranscriber[] primitiveArraySingletons =
        new CharacterPrimitiveArrayTranscriber[4];
    /**
     * Eight slots, because object-array transcribers depend on three flags.
     */
    private CharacterObjectArrayTranscriber[] objectArraySingletons =
        new CharacterObjectArrayTranscriber[8];

    /**
     * Create an adapter instance.
     */
    CharacterAdapter() {
        super(new Class[]{char.class,Character.class, char[].class,
            Character[].class}, PrimitiveSchemaClass.O_U2B);
    }

    @Override
    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField,
        boolean useDefaultAsNull) {
        // hasNullSyntheticField adds 1 and useDefaultAsNull adds 2, giving slots 0 to 3. For
        // example, (false, true) uses slot 2.
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += useDefaultAsNull ? 2 : 0;
        if (singletons[idx] == null) {
            singletons[idx] = new CharacterTranscriber(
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
            primitiveArraySingletons[idx] = new CharacterPrimitiveArrayTranscriber(
                hasNullSyntheticField, useDefaultAsNull);
        }
        return primitiveArraySingletons[idx];
    }

    @Override
    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
        boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += hasNullElementsSyntheticField ? 2 : 0;
        // The three flags add 1, 2 and 4, giving slots 0 to 7. For example, only
        // hasNullElementsSyntheticField set uses slot 2, and all three set uses slot 7.
        idx += useDefaultAsNull ? 4 : 0;
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] = new CharacterObjectArrayTranscriber(
                hasNullSyntheticField,  hasNullElementsSyntheticField, useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }
}
