package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

/**
 * Base class for transcriber adapters.
 * 
 */
abstract class AbstractTranscriberAdapter implements TranscriberAdapter,
		SystemTranscriberAdapter {

	private static final String LOGNAME = AbstractTranscriberAdapter.class
			.getName();

	/**
	 * The java types supported by this transcriber; indices 0 to 3 map to a
	 * non-null object, a nullable object, a primitive array and an object
	 * array.
	 */
	final Class<?>[] TYPES;

	/**
	 * The datastore domain supported by this transcriber, i.e. char, int, etc.
	 */
	final PrimitiveSchemaClass DOMAIN;

	/**
	 * Constructor.
	 */
	AbstractTranscriberAdapter(final Class<?>[] javaTypes,
			final PrimitiveSchemaClass domain) {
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
		// Slots are tested by exact class in order 0 to 3. Only the nullable object slot passes
		// true as the second flag.
		if (TYPES[0] == javaType) {
			return newObjectTranscriber(false, false);
		}
		if (TYPES[1] == javaType) {
			return newObjectTranscriber(false, true);
		}
		if (TYPES[2] == javaType) {
			return newPrimitiveArrayTranscriber(false, false);
		}
		if (TYPES[3] == javaType) {
			return newObjectArrayTranscriber(false, false, true);
		}
		return new UnsupportedTypeTranscriber();
	}

	/**
	 * @see com.bralevo.odbms.model.transcriber.SystemTranscriberAdapter#
	 *      newTranscriber(com.bralevo.odbms.model.DatastoreSchemaClass, int,
	 *      boolean, boolean, boolean)
	 */
	public final Transcriber newTranscriber(final DatastoreSchemaClass domain,
			final int cardinality, final boolean hasNullSyntheticField,
			final boolean hasNullElementsSyntheticField,
			final boolean useDefaultAsNull) {
		// A cardinality of -1 selects the primitive array transcriber and 1 a single object; any
		// other value is unsupported. Only the single-object case uses the caller's flags, and it
		// passes useDefaultAsNull in the second position.
		switch (cardinality) {
		case -1:
			return newPrimitiveArrayTranscriber(false, false);
		case 1:
			return newObjectTranscriber(hasNullSyntheticField,
					useDefaultAsNull);
		}
		return new UnsupportedTypeTranscriber();
	}

	/**
	 * Template method to get an instance of transcriber. This generally used in
	 * newField.
	 * 
	 */
	public abstract Transcriber newObjectTranscriber(
			final boolean hasNullSyntheticField,
			final boolean hasNullElementsSyntheticField);

	/**
	 * Template method to get an instance of transcriber. This generally used in
	 * newField.
	 * 
	 */
	public abstract Transcriber newPrimitiveArrayTranscriber(
			final boolean hasNullSyntheticField,
			final boolean hasNullElementsSyntheticField);

	/**
	 * Template method to get an instance of transcriber. This generally used in
	 * newField.
	 * 
	 */
	public abstract Transcriber newObjectArrayTranscriber(
			final boolean hasNullSyntheticField,
			final boolean hasNullElementsSyntheticField,
			final boolean useDefaultAsNull);

	/**
	 * @see com.bralevo.odbms.model.transcriber.TranscriberAdapter#newField(
	 *      com.bralevo.odbms.model.UserSchemaClass, java.lang.String,
	 *      java.lang.Class, int)
	 */
	public UserSchemaField newField(final UserSchemaClass owner,
			final String name, final Class<?> javaType, final int nulls) {
		UserSchemaField field = null;
		if (TYPES[0] == javaType) {
			// The non-null slot always passes 5 instead of the caller's nulls, and sets no
			// transcriber here; the adapter itself is handed to the owner.
			field = owner.newField(name, DOMAIN, 5, this);
		} else if (TYPES[1] == javaType) {
			field = owner.newField(name, DOMAIN, nulls, this);
			// The flags follow the synthetic fields the owner actually created; bit 4 of nulls is
			// passed through as the last flag.
			field.setTranscriber(newObjectTranscriber(field
					.getSyntheticField(1) != null,
					(nulls & 4) != 0));
		} else if (TYPES[2] == javaType) {
			// Primitive arrays clear bit 2 of nulls, while object arrays below keep it.
			field = owner.newDynamicField(name, DOMAIN, nulls
					& ~2);
			field.setTranscriber(newPrimitiveArrayTranscriber(field
					.getSyntheticField(1) != null,
					(nulls & 4) != 0));
		} else if (TYPES[3] == javaType) {
			field = owner.newDynamicField(name, DOMAIN, nulls);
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
}
