/*
 * Adapter for enums marked with OrdinalEnum: enum types get an OrdinalEnumTranscriber, and their
 * fields are declared as int fields that carry that transcriber.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

public class OrdinalEnumAdapter implements TranscriberAdapter {
	private static final String LOGNAME = OrdinalEnumAdapter.class.getName();

    final Class<?>[] TYPES = { OrdinalEnum.class };
	
	public Class<?>[] getSupportedTypes() {
		return TYPES;
	}

	@SuppressWarnings("unchecked")
	public Transcriber newTranscriber (Class<?> type,
			boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
		// A type that is not an Enum subclass gets an UnsupportedTypeTranscriber instead; the
		// three flags are unused.
		if (Enum.class.isAssignableFrom(type)) {
			return new OrdinalEnumTranscriber(type);
		} else {
			return new UnsupportedTypeTranscriber();
		}
	}

	public UserSchemaField newField(final UserSchemaClass owner, final String name, final Class<?> type, int nulls) {
		assert owner != null;
		assert name != null;
		assert type != null;
		UserSchemaField field = null;
		nulls |= 4;
		// Only non-array types get a field; an array type is logged under this class's name and
		// thrown as UNSUPPORTED_TYPE.
		if (type.getComponentType() == null) {
			field = owner.newField(name, Integer.TYPE);
			field.setTranscriber(new OrdinalEnumTranscriber(type));
		} else {
			throw PackageHelper.logException(LOGNAME, "newField", new TranscriberException("UNSUPPORTED_TYPE", new Object[]{type.getName()}));
		}
		return field;
	}

}
