/*
 * Supplies cached transcribers for java.util.Date and Date[] under the O_TIMESTAMP schema class.
 * It keeps only two caches, one for single values and one for arrays. Each factory method packs
 * its flags into a cache index and builds a transcriber on first use.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;

import java.util.Date;

/**
 * An adapter for <tt>java.util.Date</tt>.
 * 
 */
class DateAdapter extends AbstractDateTimeTranscriberAdapter {

    /**
     * Four slots, indexed by hasNullSyntheticField (+1) and useDefaultAsNull (+2).
     */
    private DateTranscriber[] singletons = new DateTranscriber[4];
    /**
     * Eight slots for the three array flags.
     */
    private DateObjectArrayTranscriber[] objectArraySingletons = new DateObjectArrayTranscriber[8];

    DateAdapter() {
        super(new Class[]{Date.class, Date[].class}, PrimitiveSchemaClass.O_TIMESTAMP);
    }

    @Override
    Transcriber newObjectTranscriber(boolean hasNullSyntheticField,
        boolean useDefaultAsNull) {
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += useDefaultAsNull ? 2 : 0;
        if (singletons[idx] == null) {
            singletons[idx] = new DateTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return singletons[idx];
    }

    @Override
    Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        // The flags add 1, 2 and 4. For example, hasNullSyntheticField with useDefaultAsNull
        // selects slot 5.
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += hasNullElementsSyntheticField ? 2 : 0;
        idx += useDefaultAsNull ? 4 : 0;
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] = new DateObjectArrayTranscriber(
                hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }

}
