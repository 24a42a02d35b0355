/*
 * Writes Object[] field values into a DatastoreObject as dynamic-type values tagged with a fixed
 * type code, and turns them into bytes for queries. writeObject runs the shared null and type
 * checks in AbstractTranscriber first. It then stores either the array or the shared NULL value,
 * followed by the optional null-elements field. toQueryLiteral reuses toBytes and puts a header in
 * front of its bytes.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.Types;

import java.nio.ByteBuffer;

/**
 * Transcriber for object arrays stored as dynamic types.
 * 
 */
public abstract class AbstractObjectArrayTranscriber extends
		AbstractTranscriber {

	/**
	 * Shared value written for a null array, built once per instance with the same type code that
	 * non-null arrays get.
	 */
	final DynamicType NULL;
	final byte _typeCode;

	/**
	 * Constructor.
	 */
	public AbstractObjectArrayTranscriber(
			final boolean hasNullSyntheticField,
			final boolean hasNullElementsSyntheticField,
			final boolean useDefaultAsNull, final byte typeCode,
			final int literalTypeCode) {
		super(hasNullSyntheticField, hasNullElementsSyntheticField,
				useDefaultAsNull, literalTypeCode);
		_typeCode = typeCode;
		NULL = new DynamicType(null, _typeCode);
	}

	/**
	 * Constructor.
	 */
	public AbstractObjectArrayTranscriber(
			final boolean hasNullSyntheticField,
			final boolean hasNullElementsSyntheticField,
			final boolean useDefaultAsNull, final byte typeCode,
			final int literalTypeCode, final int componentTypeCode) {
		super(hasNullSyntheticField, hasNullElementsSyntheticField,
				useDefaultAsNull, literalTypeCode, componentTypeCode);
		_typeCode = typeCode;
		NULL = new DynamicType(null, _typeCode);
	}

	/**
	 * @see com.bralevo.odbms.model.transcriber.Transcriber#writeObject(com.bralevo.odbms.model.DatastoreObject,
	 *      com.bralevo.odbms.model.DatastoreSchemaField, java.lang.Object)
	 */
	public void writeObject(final DatastoreObject obj,
			final DatastoreSchemaField field, final Object value) {
		// Must run first: it rejects null when neither a null synthetic field nor default-as-null
		// is enabled, records the null flag, and rejects values that are not Object[], so the cast
		// below cannot fail.
		writeObject(obj, field, value, Object[].class);
		final Object[] array = (Object[]) value;
		if (array != null) {
			obj.writeDynamicType(field, new DynamicType(array, _typeCode));
		} else {
			obj.writeDynamicType(field, NULL);
		}
		// The null-elements field is written for null arrays too; what it records for a null array
		// is decided by DatastoreObject.
		if (_hasNullElementsSyntheticField) {
			obj.writeNullElementsField(field, array);
		}
	}

	/**
	 * @see com.bralevo.odbms.model.transcriber.Transcriber#toBytes(java.lang.Object,
	 *      boolean)
	 */
	public byte[] toBytes(final Object value, final boolean utf8) {
		check(value, Object[].class);
		return value != null ? DynamicType.toBytes((Object[]) value, _typeCode)
				: DynamicType.EMPTY_BYTE_ARRAY;
	}

	/**
	 * @see com.bralevo.odbms.model.transcriber.Transcriber#toQueryLiteral(java.lang.Object,
	 *      boolean)
	 */
	public byte[] toQueryLiteral(final Object value, final boolean utf8) {
		check(value, Object[].class);
		final int size = ((Object[]) value).length;
		final byte[] elems = toBytes(value, utf8);
		// Eight header bytes hold two ints, the converted type code and the element count; e.g. 3
		// elements whose bytes take 12 give a 20-byte literal.
		final int length = elems.length + 8;
		final ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.position(0);
		buffer.putInt(Types.smTypeCode(_typeCode));
		buffer.putInt(size);
		buffer.put(elems);
		return buffer.array();
	}
}
