package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

/**
 * Base class for string transcriber adapter implementations. Strings are
 * stored as utf-8 char dynamic fields and string arrays as utf-8 char lists.
 * 
 */
abstract class AbstractStringTranscriberAdapter implements TranscriberAdapter {

	private static final String LOGNAME = AbstractStringTranscriberAdapter.class
			.getName();

	/**
	 * The java types supported by this transcriber i.e.: object, object array,
	 */
	final Class<?>[] TYPES;

	/**
	 * Creates an instance
	 * 
	 * 
	 * @param types
	 *            The java types this transcriber handles.
	 */
	AbstractStringTranscriberAdapter(final Class<?>[] types) {
		TYPES = types;
	}

	/**
	 * @see com.bralevo.odbms.model.transcriber.TranscriberAdapter#newTranscriber(
	 *      java.lang.Class, boolean, boolean, boolean)
	 */
	public final Transcriber newTranscriber(final Class<?> type,
			final boolean hasNullSyntheticField,
			final boolean hasNullElementsSyntheticField,
			final boolean useDefaultAsNull) {
		// This is an exact class match, so subclasses are unsupported. The caller's flags are
		// ignored, as in the other adapters.
		if (TYPES[0] == type) {
			return newObjectTranscriber(false, false);
		}
		if (TYPES[1] == type) {
			return newObjectArrayTranscriber(false, false, true);
		}
		return new UnsupportedTypeTranscriber();
	}

	/**
	 * @see com.bralevo.odbms.model.transcriber.TranscriberAdapter#newField(
	 *      com.bralevo.odbms.model.UserSchemaClass, java.lang.String,
	 *      java.lang.Class, int)
	 */
	public final UserSchemaField newField(final UserSchemaClass owner,
			final String name, final Class<?> javaType, final int nulls) {
		UserSchemaField field = null;
		if (TYPES[0] == javaType) {
			// Bit 2 of nulls is cleared for a single string but kept for a string list. Both are
			// stored as CHAR with "utf-8".
			field = owner.newDynamicField(name, PrimitiveSchemaClass.CHAR,
					nulls & ~2, "utf-8");
			// The flags come from the synthetic fields the owner actually created; bit 4 of nulls
			// is passed through as the last flag.
			field.setTranscriber(newObjectTranscriber(field
					.getSyntheticField(1) != null,
					(nulls & 4) != 0));
		} else if (TYPES[1] == javaType) {
			field = owner.newListField(name, PrimitiveSchemaClass.CHAR, nulls,
					"utf-8");
			field.setTranscriber(newObjectArrayTranscriber(field
					.getSyntheticField(1) != null, field
					.getSyntheticField(3) != null,
					(nulls & 4) != 0));
		} else {
			throw PackageHelper.logException(LOGNAME, "newField",
					new TranscriberException("UNSUPPORTED_TYPE", new Object[] {
						javaType.getName()
					}));
		}
		return field;
	}

	public abstract Transcriber newObjectTranscriber(
			final boolean hasNullSyntheticField,
			final boolean hasNullElementsSyntheticField);

	public abstract Transcriber newObjectArrayTranscriber(
			final boolean hasNullSyntheticField,
			final boolean hasNullElementsSyntheticField,
			final boolean useDefaultAsNull);

	/**
	 * @see com.bralevo.odbms.model.transcriber.TranscriberAdapter#
	 *      getSupportedTypes()
	 */
	public final Class<?>[] getSupportedTypes() {
		return TYPES;
	}
}
