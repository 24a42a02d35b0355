package com.bralevo.odbms.model.transcriber;

import java.math.BigInteger;

final class BigIntegerTranscriber extends AbstractStringTranscriber {

    private static final BigInteger ZR = BigInteger.ZERO;

    public BigIntegerTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, useDefaultAsNull, BigInteger.class);

        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    Object convert(String str) {
        return toBigInteger(str);
    }

    /**
     * Null or empty text yields ZERO. Other malformed text makes the BigInteger constructor throw
     * NumberFormatException.
     */
    static Object toBigInteger(String str) {
        if (str == null || str.length() <= 0)
            return ZR;
        return new BigInteger(str);
    }
}
