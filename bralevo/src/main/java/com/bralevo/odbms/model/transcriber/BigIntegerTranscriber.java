package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.net.DynamicType;

import java.math.BigDecimal;
import java.math.BigInteger;

final class BigIntegerTranscriber extends AbstractStringTranscriber {

    private static final BigInteger ZR = BigInteger.ZERO;

    public BigIntegerTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, useDefaultAsNull, BigInteger.class);

        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    /**
     * A number of another type, such as a Long or Double query parameter, is written as integer
     * text; a fraction, which equals no stored integer, as its decimal text.
     */
    public byte[] toQueryLiteral(Object value, boolean utf8) {
        if (value instanceof Number && !(value instanceof BigInteger)) {
            BigDecimal number = new BigDecimal(value.toString());
            return DynamicType.toBytes(number.signum() != 0 && number.stripTrailingZeros().scale() > 0
                    ? number.toString() : number.toBigInteger().toString(), utf8);
        }
        return toBytes(value, utf8);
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
