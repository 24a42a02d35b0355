package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

/**
 * Base class for the transcribers of integral numbers. Their query literals
 * are 8-byte longs whatever the stored width.
 */
abstract class AbstractNumberTranscriber extends AbstractTranscriber {

    /**
     * Constructor.
     */
    AbstractNumberTranscriber(final boolean hasNullSyntheticField,
            final boolean hasNullElementsSyntheticField,
            final boolean useDefaultAsNull) {
        // Query literal type 1 is the integral type.
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull, 1);
        // Comparisons 0 to 5, binary arithmetic 1001 to 1005 and unary
        // arithmetic 2001 to 2005.
        SUPPORTED_QUERY_OPERATORS.set(0, 6);
        SUPPORTED_QUERY_OPERATORS.set(1001, 1006);
        SUPPORTED_QUERY_OPERATORS.set(2001, 2006);
    }

    /**
     * Widens the value to a long, so a Short 7 and a Long 7 give the same
     * literal. Null gives the empty byte array.
     */
    @Override
    public byte[] toQueryLiteral(final Object value, final boolean utf8) {
        check(value, Number.class);
        return value != null ? NetObject.toBytes(((Number) value).longValue())
                : DynamicType.EMPTY_BYTE_ARRAY;
    }
}
