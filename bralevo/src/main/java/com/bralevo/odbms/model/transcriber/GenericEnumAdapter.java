/*
 * Adapter for Enum types that hands out a GenericEnumTranscriber whatever type or flags are
 * requested.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

public class GenericEnumAdapter implements TranscriberAdapter {

	@SuppressWarnings("unchecked") 
	public Transcriber newTranscriber(Class<?> type,
			boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
		// return a transcriber capable of transcribing the given type
		// which implements transcriber
		Transcriber transcriber = new GenericEnumTranscriber();
		return transcriber;
	}

	public UserSchemaField newField(final UserSchemaClass owner, final String name, final Class<?> type, int nulls) {
		throw new RuntimeException("not implemented");
	}

	public Class<?>[] getSupportedTypes() {
		// A fresh array on each call, so a change by one caller does not reach later calls.
		Class<?>[] result = { Enum.class };
		return result;
	}

}
