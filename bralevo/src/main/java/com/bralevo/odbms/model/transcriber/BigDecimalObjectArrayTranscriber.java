/*
 * Array form of the BigDecimal transcriber. The base class handles strings, and this class turns
 * each element's text into a BigDecimal, with null or empty text giving zero, and allocates result
 * arrays as BigDecimal[].
 */
package com.bralevo.odbms.model.transcriber;

import java.math.BigDecimal;

final class BigDecimalObjectArrayTranscriber extends
        AbstractStringObjectArrayTranscriber {

    public BigDecimalObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField,
                useDefaultAsNull);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    Object convert(String str) {
        return BigDecimalTranscriber.toBigDecimal(str);
    }

    Object[] allocate(int len) {
        return new BigDecimal[len];
    }
}
