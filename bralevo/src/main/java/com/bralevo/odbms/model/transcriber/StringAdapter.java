/*
 * Creates transcribers for String and String[] fields, choosing the kind from a cardinality code.
 * Single-string and string-array transcribers are cached in arrays indexed by their boolean flags,
 * so each combination is built at most once. The cardinality switch in newTranscriber is what
 * dispatches to these cached factories.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreSchemaClass;

/**
 * Handles <tt>String</tt> fields.
 *
 */
final class StringAdapter extends AbstractStringTranscriberAdapter implements
        SystemTranscriberAdapter {

    private StringTranscriber[] singletons;

    private StringObjectArrayTranscriber[] objectArraySingletons;

    StringAdapter() {
        super(new Class[] { String.class, String[].class });
        this.singletons = new StringTranscriber[2 * 2];
        this.objectArraySingletons = new StringObjectArrayTranscriber[2 * 2 * 2];
    }

    @Override
    public final Transcriber newTranscriber(DatastoreSchemaClass domain,
            int cardinality, boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField,
            boolean useDefaultAsNull) {
        // The cardinality code selects the kind: -2 gives the cached array transcriber, -1 the
        // cached single-string one, 1 a new ByteTranscriber on each call, and any other value an
        // UnsupportedTypeTranscriber. The domain argument is not used.
        switch (cardinality) {
            case -2:
                return newObjectArrayTranscriber(hasNullSyntheticField,
                        hasNullElementsSyntheticField, useDefaultAsNull);
            case -1://Object
                return newObjectTranscriber(hasNullSyntheticField, useDefaultAsNull);
            case 1:
                return new ByteTranscriber(hasNullSyntheticField, useDefaultAsNull);
            default:
                return new UnsupportedTypeTranscriber();
        }
    }

    @Override
    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // Value 1 is hasNullSyntheticField and value 2 is useDefaultAsNull, giving indexes 0 to 3
        // in the four-slot array.
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += useDefaultAsNull ? 2 : 0;
        if (singletons[idx] == null) singletons[idx] = new StringTranscriber(hasNullSyntheticField, useDefaultAsNull);
        return singletons[idx];
    }

    @Override
    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        // The three flags take values 1, 2 and 4. For example, true, false and true give 1 + 0 + 4
        // = 5, which is within the eight slots.
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += hasNullElementsSyntheticField ? 2 : 0;
        idx += useDefaultAsNull ? 4 : 0;
        if (objectArraySingletons[idx] == null) objectArraySingletons[idx] = new StringObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
        return objectArraySingletons[idx];
    }

}
