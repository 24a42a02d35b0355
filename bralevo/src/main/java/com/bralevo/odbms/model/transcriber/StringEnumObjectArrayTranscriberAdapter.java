/*
 * Builds array transcribers and list fields for StringEnum[] only, storing each element as a UTF-8
 * string. Any other type gets an UnsupportedTypeTranscriber from newTranscriber, or an
 * UNSUPPORTED_TYPE exception from newField.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

/**
 * Creates array transcribers that store enums as string.  
 */
public class StringEnumObjectArrayTranscriberAdapter implements TranscriberAdapter {
	
	
	private static final String LOGNAME = StringEnumObjectArrayTranscriberAdapter.class.getName();

	@Override
	public final Transcriber newTranscriber(Class<?> type, boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
		// The match uses identity, so only exactly StringEnum[] is accepted; arrays of any other
		// type are unsupported.
		if (StringEnum[].class == type){
			return new StringEnumObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
		} else{
			return new UnsupportedTypeTranscriber();
		}
	}

	@Override
	public final UserSchemaField newField(UserSchemaClass owner, String name, Class<?> type, int nulls) {
		UserSchemaField field = null; 
		if (StringEnum[].class == type){
			field = owner.newListField(name, PrimitiveSchemaClass.CHAR, nulls, "utf-8"); 
			// The flags are derived from the created field: whether synthetic fields 1 and 3
			// exist, and whether bit value 4 is set in nulls. For example, nulls 4 gives
			// useDefaultAsNull true.
			field.setTranscriber(new StringEnumObjectArrayTranscriber(field.getSyntheticField(1) != null,
					field.getSyntheticField(3) != null, (nulls & 4) != 0));
		} else{
			throw PackageHelper.logException(LOGNAME, "newField", new TranscriberException("UNSUPPORTED_TYPE", new Object[]{type.getName()}));
		}
        return field;

	}

	@Override
	public final Class<?>[] getSupportedTypes() {
		// A new array is returned on each call, so a caller that changes it does not affect later
		// calls.
		return new Class<?>[]{StringEnum[].class};
	}
	
}
