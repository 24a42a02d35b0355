/*
 * Supplies shared transcribers for java.sql.Date and Date[] values on the O_TIMESTAMP schema
 * class. Each variant is created on first use and cached in a slot chosen by the boolean options.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;

import java.sql.Date;

final class SqlDateAdapter extends AbstractDateTimeTranscriberAdapter {

    /**
     * Slot index: the null marker field adds 1 and useDefaultAsNull adds 2.
     */
    private SqlDateTranscriber[] singletons = new SqlDateTranscriber[4];

    /**
     * Eight slots cover the three array flags. For example, only a null-elements field gives index
     * 2, and all three flags give 7.
     */
    private SqlDateObjectArrayTranscriber[] objectArraySingletons = new SqlDateObjectArrayTranscriber[8];

    SqlDateAdapter() {
        super(new Class[]{Date.class, Date[].class}, PrimitiveSchemaClass.O_TIMESTAMP);
    }

    final Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += useDefaultAsNull ? 2 : 0;
        if (singletons[idx] == null) {
            singletons[idx] = new SqlDateTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }
        return singletons[idx];
    }

    final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
                                                boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        int idx = hasNullSyntheticField ? 1 : 0;
        idx += hasNullElementsSyntheticField ? 2 : 0;
        idx += useDefaultAsNull ? 4 : 0;
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] = new SqlDateObjectArrayTranscriber(hasNullSyntheticField,
                    hasNullElementsSyntheticField, useDefaultAsNull);
        }
        return objectArraySingletons[idx];
    }

}
