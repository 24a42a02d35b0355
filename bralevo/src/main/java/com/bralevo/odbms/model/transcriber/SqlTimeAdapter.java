/*
 * Supplies shared transcribers for java.sql.Time and Time[] values on the O_TIMESTAMP schema
 * class. Each variant is built lazily and cached per combination of the boolean options.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;

import java.sql.Time;

final class SqlTimeAdapter extends AbstractDateTimeTranscriberAdapter {

    /**
     * Slot index: the null marker field adds 1 and useDefaultAsNull adds 2, giving four slots.
     */
    private SqlTimeTranscriber[] singletons = new SqlTimeTranscriber[4];

    private SqlTimeObjectArrayTranscriber[] objectArraySingletons = new SqlTimeObjectArrayTranscriber[8];

    SqlTimeAdapter() {
        super(new Class[]{Time.class, Time[].class}, PrimitiveSchemaClass.O_TIMESTAMP);
    }

    final Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += useDefaultAsNull ? 2 : 0;
        if (singletons[idx] == null) {
            singletons[idx] = new SqlTimeTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return singletons[idx];
    }

    final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
                                                boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += hasNullElementsSyntheticField ? 2 : 0;
        // With all three flags set, the index is 1 + 2 + 4 = 7, the last of the eight slots.
        idx += useDefaultAsNull ? 4 : 0;
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] = new SqlTimeObjectArrayTranscriber(hasNullSyntheticField,
                    hasNullElementsSyntheticField, useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }

}
