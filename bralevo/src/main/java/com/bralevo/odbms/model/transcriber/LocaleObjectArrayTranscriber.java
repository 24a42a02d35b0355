/*
 * Turns stored strings into Locale[] values: each element is parsed the same way as a single
 * Locale field, and allocate makes the result a Locale[] rather than an Object[].
 */
package com.bralevo.odbms.model.transcriber;

import java.util.Locale;

/**
 * Transcriber for java.util.Locale[] fields.
 */
final class LocaleObjectArrayTranscriber extends AbstractStringObjectArrayTranscriber {

    public LocaleObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField,
            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }


    @Override
    Object convert(String str) {
        return LocaleTranscriber.toLocale(str);
    }


    @Override
    Object[] allocate(int len) {
        return new Locale[len];
    }
}
