package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SystemSchemaClass;

import java.util.BitSet;

/**
 * Base class for Transcriber implementations that defines some standard
 * behavior.
 * 
 * 
 */
public abstract class AbstractTranscriber implements Transcriber {

	private static final String LOGNAME = AbstractTranscriber.class.getName();

	/**
	 * 2008 is only the initial capacity, and the set grows if higher bits are set. Callers of
	 * getSupportedQueryOperators get this same instance, not a copy.
	 */
	protected final BitSet SUPPORTED_QUERY_OPERATORS = new BitSet(2008);

	public final boolean _hasNullSyntheticField;
	public final boolean _hasNullElementsSyntheticField;
	public final boolean _useDefaultValueAsNull;
	protected final int _literalTypeCode;
	protected final int _componentTypeCode;

	/**
	 * Constructor.
	 */
	AbstractTranscriber(final boolean hasNullSyntheticField,
			final boolean hasNullElementsSyntheticField,
			final boolean useDefaultAsNull, final int literalTypeCode) {
		_hasNullSyntheticField = hasNullSyntheticField;
		_hasNullElementsSyntheticField = hasNullElementsSyntheticField;
		_useDefaultValueAsNull = useDefaultAsNull;
		_literalTypeCode = literalTypeCode;
		// A value of -1 marks "no component type", which makes getQueryComponentType throw.
		_componentTypeCode = -1;
	}

	/**
	 * Constructor.
	 */
	AbstractTranscriber(final boolean hasNullSyntheticField,
			final boolean hasNullElementsSyntheticField,
			final boolean useDefaultAsNull, final int literalTypeCode,
			final int componentTypeCode) {
		_hasNullSyntheticField = hasNullSyntheticField;
		_hasNullElementsSyntheticField = hasNullElementsSyntheticField;
		_useDefaultValueAsNull = useDefaultAsNull;
		_literalTypeCode = literalTypeCode;
		_componentTypeCode = componentTypeCode;
	}

	/**
	 * Reads a property from a DatastoreObject. Unsupported unless overridden.
	 * 
	 */
	public Object readObject(final DatastoreObject obj,
			final DatastoreSchemaField field) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Writes a property to a DatastoreObject. Unsupported unless overridden.
	 * 
	 */
	public void writeObject(final DatastoreObject obj,
			final DatastoreSchemaField field, final Object value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Converts the given Object to a byte array. Unsupported unless
	 * overridden.
	 * 
	 */
	public byte[] toBytes(final Object value, final boolean utf8) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the type code of the query literal; unsupported when no literal
	 * type code was given.
	 * 
	 */
	public final int getQueryLiteralType() {
		// Callers building query literals must expect UnsupportedOperationException when no
		// literal type code was given.
		if (_literalTypeCode == -1)
			throw new UnsupportedOperationException();
		return _literalTypeCode;
	}

	/**
	 * Returns the array component type code; unsupported when no component
	 * type code was given.
	 * 
	 */
	public final int getQueryComponentType() {
		if (_componentTypeCode == -1)
			throw new UnsupportedOperationException();
		return _componentTypeCode;
	}

	/**
	 * Converts the given value to a byte[] query literal; by default the same
	 * as toBytes.
	 * 
	 */
	public byte[] toQueryLiteral(Object value, boolean utf8) {
		return toBytes(value, utf8);
	}

	/**
	 * Returns the set of query operators supported by the Transcriber.
	 * 
	 */
	public final BitSet getSupportedQueryOperators() {
		return SUPPORTED_QUERY_OPERATORS;
	}

	/**
	 * A writeObject common part, i.e. not matter which type testing, syntetic
	 * filed etc.
	 * 
	 * 
	 * @param obj
	 *            the object
	 * @param field
	 *            the field
	 * @param value
	 *            the value
	 * @param type
	 *            the type
	 * @return the value
	 */
	protected final Object writeObject(final DatastoreObject obj,
			final DatastoreSchemaField field, final Object value,
			final Class<?> type) {
		// A null value is allowed only with a null flag field or default-as-null. Otherwise this
		// throws before anything is written.
		if (value == null && !_hasNullSyntheticField && !_useDefaultValueAsNull) {
			throw PackageHelper.logException(LOGNAME, "writeObject",
					new TranscriberException("NULL_VALUE_NOT_ALLOWED",
							new Object[] {
									field.getName(),
									SystemSchemaClass
											.getDomainAsString(field)
							}));
		}
		if (_hasNullSyntheticField) {
			// The null flag is written before the type check, so it is already written when a
			// domain mismatch throws below.
			obj.writeNullField(field, value == null);
		}
		// A null value always passes this check, so callers must handle null themselves after this
		// returns.
		if (value != null && !type.isInstance(value)) {
			throw PackageHelper.logException(LOGNAME, "writeObject",
					new TranscriberException("FIELD_INVALID_DOMAIN",
							new Object[] {
									field.getName(),
									SystemSchemaClass
											.getDomainAsString(field),
									value.getClass().getName()
							}));
		}
		return value;
	}

	/**
	 * A query object common part, i.e. not matter which type testing, syntetic
	 * filed etc.
	 * 
	 * @param value
	 * @param type
	 */
	protected final void check(final Object value, final Class<?> type) {
		if (value != null && !type.isInstance(value)) {
			// Every caller is logged under the method name "toBytes", including toQueryLiteral.
			throw PackageHelper.logException(LOGNAME, "toBytes",
					new TranscriberException("UNSUPPORTED_TYPE", new Object[] {
						value.getClass().getName()
					}));
		}
	}

	/**
	 * Message system for platform not supporting a type in a certain mode of
	 * operation.
	 * 
	 */
	static final Object checkPlatform(final String className) {
		// This never returns normally, so its Object result is never produced.
		throw wrongPlatform(className);
	}

	/**
	 * Message system for platform not supporting a type in a certain mode of
	 * operation.
	 * 
	 */
	static final RuntimeException wrongPlatform(final String className) {
		// The exception is returned rather than thrown, so callers can write "throw
		// wrongPlatform(...)".
		return new RuntimeException("Unsupported type on this platform : "
				+ className);
	}
}
