package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

/**
 * Generic transcriber adapter base class: TYPES[0] is the object type and
 * TYPES[1] the object array type.
 * 
 */
abstract class AbstractObjectTranscriberAdapter implements TranscriberAdapter {

	private static final String LOGNAME = AbstractObjectTranscriberAdapter.class
			.getName();

	final Class<?>[] TYPES;
	final DatastoreSchemaClass DOMAIN;

	/**
	 * Constructor.
	 */
	AbstractObjectTranscriberAdapter(final Class<?>[] javaTypes,
			final DatastoreSchemaClass domain) {
		TYPES = javaTypes;
		DOMAIN = domain;
	}

	/**
	 * @see com.bralevo.odbms.model.transcriber.TranscriberAdapter#newTranscriber(
	 *      java.lang.Class, boolean, boolean, boolean)
	 */
	public final Transcriber newTranscriber(final Class<?> javaType,
			final boolean hasNullSyntheticField,
			final boolean hasNullElementsSyntheticField,
			final boolean useDefaultAsNull) {
		// This uses isAssignableFrom, unlike the exact match in newField, so subclasses of the
		// slot types are accepted too. The caller's flags are ignored: no synthetic fields are
		// assumed, and arrays treat the default value as null.
		if (TYPES[0].isAssignableFrom(javaType)) {
			return newObjectTranscriber(false, false);
		}
		if (TYPES[1].isAssignableFrom(javaType)) {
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
			final String name, final Class<?> type, int nulls) {
		UserSchemaField field = null;
		// The hook runs before the field is created, so an override changes the flags the owner
		// receives.
		nulls = handleNullability(nulls);
		if (TYPES[0] == type) {
			field = owner.newField(name, DOMAIN, nulls, null);
			// The transcriber's flags follow the synthetic fields the owner actually created, not
			// the requested bits. Bit 4 of nulls is passed through as the last flag.
			field.setTranscriber(newObjectTranscriber(field
					.getSyntheticField(1) != null,
					(nulls & 4) != 0));
		} else if (TYPES[1] == type) {
			// The array slot also checks synthetic field 3, which sets the null-elements flag.
			field = owner.newDynamicField(name, DOMAIN, nulls);
			field.setTranscriber(newObjectArrayTranscriber(field
					.getSyntheticField(1) != null, field
					.getSyntheticField(3) != null,
					(nulls & 4) != 0));
		} else {
			// Only exact matches with TYPES[0] or TYPES[1] reach a field; any other class,
			// including a subclass, throws here.
			throw PackageHelper.logException(LOGNAME, "newField",
					new TranscriberException("UNSUPPORTED_TYPE", new Object[] {
						type.getName()
					}));
		}
		return field;
	}

	/**
	 * Template method to get an instance of transcriber. This generally used in
	 * newField.
	 * 
	 */
	abstract Transcriber newObjectTranscriber(
			final boolean hasNullSyntheticField,
			final boolean hasNullElementsSyntheticField);

	/**
	 * Template method to get an instance of transcriber. This generally used in
	 * newField.
	 * 
	 */
	abstract Transcriber newObjectArrayTranscriber(
			final boolean hasNullSyntheticField,
			boolean hasNullElementsSyntheticField, boolean useDefaultAsNull);

	/**
	 * Template method to get an instance of transcriber. Unsupported by
	 * default.
	 */
	Transcriber newListTranscriber(final boolean hasNullSyntheticField,
			boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
		return new UnsupportedTypeTranscriber();
	}

	/**
	 * @see com.bralevo.odbms.model.transcriber.TranscriberAdapter#
	 *      getSupportedTypes()
	 */
	public final Class<?>[] getSupportedTypes() {
		return TYPES;
	}

	/**
	 * Calls AbstractTranscriber.checkPlatform(String) for testing platform
	 * support for the given class.
	 */
	protected void checkPlatform(final String className) {
		// This never returns normally, because AbstractTranscriber.checkPlatform always throws.
		AbstractTranscriber.checkPlatform(className);
	}

	/**
	 * Hook for subclasses to adjust the nullability flags of a new field.
	 * 
	 */
	protected int handleNullability(final int nulls) {
		return nulls;
	}
}
