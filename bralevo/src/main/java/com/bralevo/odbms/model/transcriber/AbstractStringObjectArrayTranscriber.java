/*
 * Stores string-like arrays as list values of strings and rebuilds them on read, with an optional
 * synthetic field that flags null elements. Two array shapes are handled. Object[] subclasses are
 * allocated through allocate and filled with convert. Any other array type named by
 * requiredArrayType goes through allocateArray, setArrayElement, getArrayElement and
 * getArrayLength, whose defaults throw, so a subclass using that shape must override them. Element
 * strings come from represent, which maps null to null.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.ListType;

/**
 * Base class for String implementations of String[] and the likes. The
 * elements are converted to and from the string items of a ListType.
 * 
 */
abstract class AbstractStringObjectArrayTranscriber extends
		AbstractTranscriber {

	final ListType NULL = new ListType(null, (byte) 1, false);

	/**
	 * Constructor.
	 */
	public AbstractStringObjectArrayTranscriber(
			final boolean hasNullSyntheticField,
			final boolean hasNullElementsSyntheticField,
			final boolean useDefaultAsNull) {
		// A literal type code of -1 makes getQueryLiteralType throw UnsupportedOperationException.
		super(hasNullSyntheticField, hasNullElementsSyntheticField,
				useDefaultAsNull, -1);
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
		final ListType list = obj.readListType(field);
		// Without a null-elements field, DynamicType.NULL stands in for the flags; an element
		// reads as null only if its index is below nlen and its flag is true, e.g. flags {false,
		// true} over 3 items give item, null, item.
		final DynamicType nulls = _hasNullElementsSyntheticField ? obj
				.readNullElementsField(field) : DynamicType.NULL;
		final int len = list.size();
		final int nlen = nulls.size((byte) 18);
		// A null result from allocate selects the second shape: the array is built through
		// allocateArray and setArrayElement, and the raw strings are stored without convert.
		final Object[] value = allocate(len);
		if (value != null) {
			for (int i = 0; i < len; i++) {
				value[i] = i < nlen && nulls.getBoolean(i) ? null : convert(list
						.get(i).asString(field.isUTF8()));
			}
			return value;
		}
		final Object array = allocateArray(len);
		for (int i = 0; i < len; i++) {
			setArrayElement(array, i, i < nlen && nulls.getBoolean(i) ? null
					: list.get(i).asString(field.isUTF8()));
		}
		return array;
	}

	/**
	 * @see com.bralevo.odbms.model.transcriber.Transcriber#writeObject(com.bralevo.odbms.model.DatastoreObject,
	 *      com.bralevo.odbms.model.DatastoreSchemaField, java.lang.Object)
	 */
	public final void writeObject(final DatastoreObject obj,
			final DatastoreSchemaField field, final Object value) {
		// Null always takes this branch, so a null value for the second shape still gets its null
		// flag and the shared NULL list.
		if (value == null || value instanceof Object[]) {
			writeObject(obj, field, value, Object[].class);
			final Object[] array = (Object[]) value;
			if (array != null) {
				obj.writeListType(field, new ListType(convert(array), (byte) 1,
						field.isUTF8()));
			} else {
				obj.writeListType(field, NULL);
			}
			if (_hasNullElementsSyntheticField) {
				obj.writeNullElementsField(field, array);
			}
		} else {
			// This shape writes no null-elements field, so nulls inside such arrays are not
			// flagged.
			writeObject(obj, field, value, requiredArrayType());
			if (value != null) {
				obj.writeListType(field, new ListType(convertArray(value),
						(byte) 1, field.isUTF8()));
			} else {
				obj.writeListType(field, NULL);
			}
		}
	}

	/**
	 * @see com.bralevo.odbms.model.transcriber.Transcriber#toBytes(java.lang.Object,
	 *      boolean)
	 */
	public final byte[] toBytes(final Object value, final boolean utf8) {
		check(value, requiredArrayType());
		return value != null ? ListType.toBytes(
				value instanceof Object[] ? convert((Object[]) value)
						: convertArray(value), (byte) 1, utf8)
				: DynamicType.EMPTY_BYTE_ARRAY;
	}

	/**
	 * Template method to get an instance of correct String implementation
	 * matching the JVM Class.
	 * 
	 */
	abstract Object convert(final String string);

	/**
	 * Template method to allocate String[] implementation.
	 * 
	 */
	abstract Object[] allocate(final int size);

	/**
	 * Maps each element through represent; e.g. {1, null} becomes {"1", null} with the default
	 * represent.
	 */
	private String[] convert(final Object[] value) {
		if (value != null) {
			final String[] stringVal = new String[value.length];
			for (int i = 0; i < value.length; i++) {
				stringVal[i] = represent(value[i]);
			}
			return stringVal;
		}
		return null;
	}

	/**
	 * Returns a String representation of the given value, or null for null.
	 * Subclasses may override this.
	 * 
	 */
	String represent(final Object obj) {
		return obj == null ? null : obj.toString();
	}

	Class<?> requiredArrayType() {
		return Object[].class;
	}

	Object allocateArray(int size) {
		throw new RuntimeException("Invalid call");
	}

	void setArrayElement(Object array, int i, String string) {
		throw new RuntimeException("Invalid call");
	}

	String getArrayElement(Object array, int i) {
		throw new RuntimeException("Invalid call");
	}

	int getArrayLength(Object array) {
		throw new RuntimeException("Invalid call");
	}

	private String[] convertArray(final Object array) {
		if (array != null) {
			final String[] strings = new String[getArrayLength(array)];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = getArrayElement(array, i);
			}
			return strings;
		}
		return null;
	}
}
