package com.bralevo.odbms.model.transcriber;

import java.util.Locale;

/**
 * This transcriber + adapter treats java.util.Locale objects.
 */
final class LocaleAdapter extends AbstractStringTranscriberAdapter {

    /**
     * Cache of Transcriber singletons, indexed by the combination of flags.
     */
    private LocaleTranscriber[] singletons = new LocaleTranscriber[4];

    /**
     * Cache of object array Transcriber singletons, indexed by the
     * combination of flags.
     */
    private LocaleObjectArrayTranscriber[] objectArraySingletons = new LocaleObjectArrayTranscriber[8];

    /**
     * The constructor
     */
    LocaleAdapter() {
        // Registers Locale and Locale[] only.
        super(new Class[] {Locale.class, Locale[].class});
    }

    /**
     * Returns the cached LocaleTranscriber for the given flags, creating it on first use.
     */
    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // Index bits are null field = 1 and default-as-null = 2, giving 0..3 for the 4-slot cache.
        int idx = (hasNullSyntheticField ? 1 : 0);
        idx += (useDefaultAsNull ? 2 : 0);
        // The lazy fill is unsynchronized. Once stored, a flag combination keeps returning the
        // same instance.
        if (singletons[idx] == null) {
            singletons[idx] = new LocaleTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return singletons[idx];
    }

    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        // Null field = 1, null elements = 2, default-as-null = 4, giving 0..7 for the 8-slot
        // cache. All three set gives 7.
        int idx = (hasNullSyntheticField ? 1 : 0);
        idx += (hasNullElementsSyntheticField ? 2 : 0);
        idx += (useDefaultAsNull ? 4 : 0);
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] = new LocaleObjectArrayTranscriber(hasNullSyntheticField,
                    hasNullElementsSyntheticField, useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }

}
