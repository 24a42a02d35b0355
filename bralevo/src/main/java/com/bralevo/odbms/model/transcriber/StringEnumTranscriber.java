/*
 * Stores an enum value as its name() string and reads it back with Enum.valueOf on the configured
 * type.
 */
package com.bralevo.odbms.model.transcriber;

public final class StringEnumTranscriber extends AbstractStringTranscriber {
	
	private Class type;
	
	public StringEnumTranscriber(Class<?> type, boolean hasNullSyntheticField, boolean useDefaultAsNull) {
		super(hasNullSyntheticField, useDefaultAsNull, Enum.class);
		this.type = type;
		SUPPORTED_QUERY_OPERATORS.set(0);
		SUPPORTED_QUERY_OPERATORS.set(1);
	}
	
	@Override
	String represent(Object value) {
		// Null is written as "" and "" reads back as null, so the two round-trip. Any other stored
		// string must match a constant's name() exactly, or valueOf throws.
		return value != null ? ((Enum)value).name() : "";
	}
	
	@Override
	Object convert(String str) {
		if (str != null && str.length() > 0){
			return Enum.valueOf(type, str);
		} else{
			return null;
		}
	}
	
	public void init(Class<?> enumType) {
		type = enumType;
	}
}
