/*
 * Rebuilds arrays of an enum type from the strings stored for them. init must be called before any
 * read. It sets the element type that allocate uses to create the result array, and it fills a
 * lookup from each constant's toString() to the constant, which convert then applies to each
 * element.
 */
package com.bralevo.odbms.model.transcriber;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Handles <tt>StringEnum[]</tt> storing the values as strings.
 */
public final class StringEnumObjectArrayTranscriber extends AbstractStringObjectArrayTranscriber {
	
	private HashMap<String, Enum> string2value = new HashMap<String, Enum>();
	Class<?> type;

	public StringEnumObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
		super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
		SUPPORTED_QUERY_OPERATORS.set(0);
		SUPPORTED_QUERY_OPERATORS.set(1);
	}
	
	public void init(Class<?> enumType) {
		type = enumType;
		try {
			// lookup method
            Method mtd = enumType.getMethod("values");
            mtd.setAccessible(true);
             
            // execute method
            Object[] result = (Object[]) mtd.invoke(null);
            // Keys come from toString(), not name(). So a constant that overrides toString is
            // found only by that text, and any string with no matching key converts to null.
            for (int i = 0; i < result.length; i++){
                Enum e = (Enum) result[i];
                string2value.put(e.toString(), e);
            }
		} catch (Exception e) {
			// Reflection failures, such as a type with no public values() method, are rethrown as
			// unchecked exceptions.
			throw new RuntimeException(e);
		}
	}

	@Override
	Object convert(String string) {
		if (string == null) return null;
		return string2value.get(string);
	}

	@Override
	Object[] allocate(int len) {
		return (Object[]) Array.newInstance(type, len);
	}

}
