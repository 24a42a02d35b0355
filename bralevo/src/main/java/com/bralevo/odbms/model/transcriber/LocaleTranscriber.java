/*
 * Turns stored strings back into Locale values by splitting them on underscores into language,
 * country and variant.
 */
package com.bralevo.odbms.model.transcriber;

import java.util.Locale;

/**
 * Transcriber for java.util.Locale fields.
 */
final class LocaleTranscriber extends AbstractStringTranscriber {

	private static final char LOCALE_SEPERATOR = '_'; 
	
    public LocaleTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, useDefaultAsNull, Locale.class);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    @Override
    Object convert(String str) {
        return toLocale(str);
    }

    /**
     * Splits at the first two underscores: "en" gives language en with no country, "en_US" adds
     * country US, and "en_US_POSIX" adds variant POSIX. Any further underscore stays in the
     * variant, so "a_b_c_d" has variant c_d. Null returns null.
     */
    static Object toLocale(String str) {
        Locale locale = null;
        if (str != null) {
        	int idx1 = str.indexOf(LOCALE_SEPERATOR);
        	if (idx1 != -1) {
        		String language = str.substring(0, idx1); 
        		int idx2 = str.indexOf(LOCALE_SEPERATOR, idx1 + 1); 
        		if (idx2 != -1) {
        			locale = new Locale(language, str.substring(idx1 + 1, idx2), str.substring(idx2 + 1));
        		} else {
        			locale = new Locale(language, str.substring(idx1 + 1));
        		}
        	} else {
        		locale = new Locale(str, "");
        	}
        }
        return locale;
    }
}
