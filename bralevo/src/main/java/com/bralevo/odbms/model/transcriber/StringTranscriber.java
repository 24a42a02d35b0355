/*
 * Handles String fields through the shared string base, returning the text unchanged and letting
 * queries use comparisons, pattern matches and concatenation.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.query.Operator;
import com.bralevo.odbms.query.SubExpression;

/**
 * Transcriber for java.lang.String fields.
 */
final class StringTranscriber extends AbstractStringTranscriber {

    public StringTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, useDefaultAsNull, String.class);
        // The same operators as a string literal: comparisons, pattern matches
        // and concatenation.
        SUPPORTED_QUERY_OPERATORS.set(0, 6);
        // These codes come from the query enums rather than fixed numeric ranges.
        SUPPORTED_QUERY_OPERATORS.set(Operator.MATCHES.getQueryTypeCode());
        SUPPORTED_QUERY_OPERATORS.set(Operator.NOT_MATCHES.getQueryTypeCode());
        SUPPORTED_QUERY_OPERATORS.set(SubExpression.CONCATENATION.getQueryTypeCode());
    }

    @Override
    Object convert(String str) {
        // Identity, as the string already is the field value.
        return str;
    }
}
