/*
 * Supplies BigDecimal transcribers for single values and for BigDecimal[] arrays, keeping one
 * instance per combination of flags. Each instance is created on its first request and reused
 * after that, so identical flag sets share a transcriber.
 */
package com.bralevo.odbms.model.transcriber;

import java.math.BigDecimal;

final class BigDecimalAdapter extends AbstractStringTranscriberAdapter {

    private BigDecimalTranscriber[] singletons = new BigDecimalTranscriber[4];
    private BigDecimalObjectArrayTranscriber[] objectArraySingletons = new BigDecimalObjectArrayTranscriber[8];

    BigDecimalAdapter() {
        super(new Class[]{BigDecimal.class, BigDecimal[].class});
    }

    public final Transcriber newObjectTranscriber(
            boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        // The flags act as bits, 1 for the null marker and 2 for default-as-null, giving slots 0
        // to 3; with both set, slot 3 is used.
        int idx = (hasNullSyntheticField ? 1 : 0);
        idx += (useDefaultAsNull ? 2 : 0);
        if (singletons[idx] == null) {
            singletons[idx] = new BigDecimalTranscriber(hasNullSyntheticField,
                    useDefaultAsNull);
        }
        return singletons[idx];
    }

    public final Transcriber newObjectArrayTranscriber(
            boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField,
            boolean useDefaultAsNull) {
        // Three flags give slots 0 to 7, with the null marker as 1, null elements as 2 and
        // default-as-null as 4; with only the last two set, slot 6 is used.
        int idx = (hasNullSyntheticField ? 1 : 0);
        idx += (hasNullElementsSyntheticField ? 2 : 0);
        idx += (useDefaultAsNull ? 4 : 0);
        if (objectArraySingletons[idx] == null) {
            objectArraySingletons[idx] = new BigDecimalObjectArrayTranscriber(
                    hasNullSyntheticField, hasNullElementsSyntheticField,
                    useDefaultAsNull);
        }
        return (objectArraySingletons[idx]);
    }
}
