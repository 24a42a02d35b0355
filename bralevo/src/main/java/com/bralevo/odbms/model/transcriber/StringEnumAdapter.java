/*
 * Creates transcribers and schema fields for enum values that are stored as UTF-8 strings. Only
 * single values are supported: array types are rejected in newField. Both paths build a
 * StringEnumTranscriber with a fixed false/true pair of flags.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

/**
 * Handles <tt>StringEnum</tt> fields stored as String.
 */
public class StringEnumAdapter implements TranscriberAdapter {
	
	private static final String LOGNAME = StringEnumAdapter.class.getName();
	final Class<?>[] TYPES = new Class<?>[] { StringEnum.class }; 

	@Override
	public Class<?>[] getSupportedTypes() {
		return TYPES;
	}

	@Override
	public Transcriber newTranscriber(Class<?> type, boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        // Any enum type is accepted. The caller's three flags are ignored, and false and true are
        // always passed to the transcriber.
        if (Enum.class.isAssignableFrom(type)){
        	return new StringEnumTranscriber(type, false, true);
        } else{
            return new UnsupportedTypeTranscriber();
        }
	}

	@Override
	public UserSchemaField newField(UserSchemaClass owner, String name, Class<?> type, int nulls) {
        UserSchemaField field = null;
        // The mask always gains bit value 4 here and loses bit value 2 below. For example, nulls 3
        // becomes 7 and then 5 when passed to newDynamicField.
        nulls = nulls | 4;
        
		// A null component type means the type is not an array, so only non-array types get a
		// field; any array type throws UNSUPPORTED_TYPE.
		if (type.getComponentType() == null){
	        // single object
	        field = owner.newDynamicField(name, PrimitiveSchemaClass.CHAR, nulls & ~2, "utf-8");
	        field.setTranscriber(new StringEnumTranscriber(type, false, true));
	    } else {
			throw PackageHelper.logException(LOGNAME, "newField", new TranscriberException("UNSUPPORTED_TYPE", new Object[]{type.getName()}));
	    }
		return field;
	}
}
