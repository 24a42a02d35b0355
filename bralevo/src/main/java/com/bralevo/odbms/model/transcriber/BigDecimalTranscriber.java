package com.bralevo.odbms.model.transcriber;

import java.math.BigDecimal;
import java.math.BigInteger;

final class BigDecimalTranscriber extends AbstractStringTranscriber {

    private static final BigDecimal ZERO = new BigDecimal(new BigInteger("0", 10));

    public BigDecimalTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, useDefaultAsNull, BigDecimal.class);

        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    /**
     * A number of another type, such as a Long or Double query parameter, is written as the
     * BigDecimal of its decimal text.
     */
    public byte[] toQueryLiteral(Object value, boolean utf8) {
        return toBytes(value instanceof Number && !(value instanceof BigDecimal) ? new BigDecimal(value.toString()) : value, utf8);
    }

    Object convert(String str) {
        return toBigDecimal(str);
    }

    /**
     * Null or empty text yields the shared ZERO. Other malformed text makes the BigDecimal
     * constructor throw NumberFormatException.
     */
    static Object toBigDecimal(String str) {
        if (str == null || str.length() <= 0) {
            return ZERO;
        }
        return new BigDecimal(str);
    }
}
