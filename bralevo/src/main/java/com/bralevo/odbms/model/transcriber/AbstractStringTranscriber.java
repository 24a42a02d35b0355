package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

/**
 * Base class for String object String implementations.
 * 
 */
abstract class AbstractStringTranscriber extends AbstractTranscriber {

	final Class<?> _type;

	/**
	 * Constructor.
	 */
	public AbstractStringTranscriber(final boolean hasNullSyntheticField,
			final boolean useDefaultAsNull, final Class<?> type) {
		// A single string never has a null-elements field. Its query literal type code is 3.
		super(hasNullSyntheticField, false, useDefaultAsNull, 3);
		_type = type;
	}

	/**
	 * @see com.bralevo.odbms.model.transcriber.Transcriber#readObject(com.bralevo.odbms.model.DatastoreObject,
	 *      com.bralevo.odbms.model.DatastoreSchemaField)
	 */
	public final Object readObject(final DatastoreObject obj,
			final DatastoreSchemaField field) {
		if (_hasNullSyntheticField && obj.readNullField(field)) {
			return null;
		}
		// The null flag is checked first, so a flagged field returns null without reading the
		// stored string.
		return convert(obj.readString(field));
	}

	/**
	 * @see com.bralevo.odbms.model.transcriber.Transcriber#writeObject(com.bralevo.odbms.model.DatastoreObject,
	 *      com.bralevo.odbms.model.DatastoreSchemaField, java.lang.Object)
	 */
	public final void writeObject(final DatastoreObject obj,
			final DatastoreSchemaField field, final Object value) {
		// The common check runs first: it rejects values not of _type and writes the null flag. A
		// null value then writes a null string through represent.
		writeObject(obj, field, value, _type);
		obj.writeString(field, represent(value));
	}

	/**
	 * @see com.bralevo.odbms.model.transcriber.Transcriber#toBytes(java.lang.Object,
	 *      boolean)
	 */
	public final byte[] toBytes(final Object value, final boolean utf8) {
		check(value, _type);
		// A null value yields the empty byte array rather than null.
		return value != null ? DynamicType.toBytes(represent(value), utf8)
				: DynamicType.EMPTY_BYTE_ARRAY;
	}

	/**
	 * Template method to get an instance of correct String implementation
	 * matching the JVM Class.
	 * 
	 */
	abstract Object convert(final String string);

	/**
	 * Returns a String representation of the given value, or null for null.
	 * Subclasses may override this.
	 * 
	 */
	String represent(final Object obj) {
		return obj != null ? obj.toString() : null;
	}
}
