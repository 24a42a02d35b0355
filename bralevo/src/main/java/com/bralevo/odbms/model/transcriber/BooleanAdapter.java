/*
 * Supplies boolean transcribers in three shapes: single Boolean values, primitive boolean[] arrays
 * and Boolean[] object arrays. Each shape has its own table of instances indexed by its flags,
 * filled on first request and reused afterwards. The schema class passed in is kept so that the
 * object-array transcriber can read its type code.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;

final class BooleanAdapter extends AbstractTranscriberAdapter {

    private BooleanTranscriber[] singletons = new BooleanTranscriber[4];
    private BooleanPrimitiveArrayTranscriber[] primitiveArraySingletons =
            new BooleanPrimitiveArrayTranscriber[4];
    private BooleanObjectArrayTranscriber[] objectArraySingletons =
            new BooleanObjectArrayTranscriber[8];
    /**
     * Used only by newObjectArrayTranscriber, which passes it to BooleanObjectArrayTranscriber so
     * that transcriber can read the type code.
     */
    private PrimitiveSchemaClass domain;

    BooleanAdapter(PrimitiveSchemaClass domain) {
        super(new Class[]{
                    boolean.class, Boolean.class,
                    boolean[].class, Boolean[].class
                }, domain);
        this.domain = domain;
    }

    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // The slot is 1 for the null marker plus 2 for default-as-null, so it ranges from 0 to 3.
        int idx = (hasNullSyntheticField ? 1 : 0);
        idx += (useDefaultAsNull ? 2 : 0);
        if (singletons[idx] == null) {
            singletons[idx] = new BooleanTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return singletons[idx];
    }

    public final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // Uses the same slot scheme as single values but a separate table, so the two shapes never
        // share an instance.
        int idx = (hasNullSyntheticField ? 1 : 0);
        idx += (useDefaultAsNull ? 2 : 0);
        if (primitiveArraySingletons[idx] == null) {
            primitiveArraySingletons[idx] = new BooleanPrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return primitiveArraySingletons[idx];
    }

    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
                                              boolean hasNullElementsSyntheticField,
                                              boolean useDefaultAsNull) {
        // The slot is 1 for the null marker, 2 for null elements and 4 for default-as-null; with
        // all three set, slot 7 is used.
        int idx = (hasNullSyntheticField ? 1 : 0);
        idx += (hasNullElementsSyntheticField ? 2 : 0);
        idx += (useDefaultAsNull ? 4 : 0);
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] = new BooleanObjectArrayTranscriber(hasNullSyntheticField,
                                              hasNullElementsSyntheticField, useDefaultAsNull, this.domain);
        }
        return objectArraySingletons[idx];
    }
}
