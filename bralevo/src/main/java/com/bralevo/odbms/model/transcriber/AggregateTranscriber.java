/*
 * Reads and writes an embedded aggregate object whose fields are stored as flattened aggregate
 * fields of the owning DatastoreObject. Reading builds a new DatastoreObject of the aggregate
 * class and copies the flattened fields into it. Writing copies them back from the given object,
 * or resets them to initial values when the value is null. Both directions reject a class whose
 * name differs from the field's domain name, and both skip one leading field of the class when it
 * has a timestamp field.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SchemaField;
import com.bralevo.odbms.model.SystemSchemaClass;

/**
 * Transcriber for types that are implicitly aggregates.
 * 
 */
public final class AggregateTranscriber extends AbstractTranscriber {

	private static final String LOGNAME = AggregateTranscriber.class.getName();

	/**
	 * Constructor.
	 */
	public AggregateTranscriber(final boolean hasNullSyntheticField,
			final boolean useDefaultAsNull) {
		// Literal type code -1 makes getQueryLiteralType throw, so aggregates have no query
		// literal.
		super(hasNullSyntheticField, false, useDefaultAsNull, -1);
	}

	/**
	 * @see com.bralevo.odbms.model.transcriber.Transcriber#readObject(com.bralevo.odbms.model.DatastoreObject,
	 *      com.bralevo.odbms.model.DatastoreSchemaField)
	 */
	public Object readObject(final DatastoreObject obj,
			final DatastoreSchemaField field) {
		if (_hasNullSyntheticField && obj.readNullField(field)) {
			return null;
		}
		// get the class of the user aggregate
		final SchemaField sField = obj.getSchemaClass()
				.getField(field.getQualifiedName());
		// The domain comes from the schema class of obj, looked up by qualified name, so it can
		// differ from the field's declared domain; the name check below catches that.
		final DatastoreSchemaClass cls = (DatastoreSchemaClass) sField
				.getDomain();
		// check that the class matches field
		if (!cls.getName().equals(field.getDomain().getName())) {
			throw PackageHelper.logException(LOGNAME, "readObject",
					new TranscriberException("FIELD_INVALID_DOMAIN",
							new Object[] {
									field.getName(),
									SystemSchemaClass
											.getDomainAsString(field),
									cls.getName()
							}));
		}
		// allocate dest object and copy field values
		final DatastoreObject dest = new DatastoreObject(cls);
		dest.allocate();
		final DatastoreSchemaField[] destFields = cls.getAllFields();
		final SchemaField[] srcFields = field.getAggregateFields();
		// With a timestamp field the offset skips the first entry of getAllFields, so source field
		// i goes to destination field i + 1; e.g. srcFields[0] is copied into destFields[1].
		final int timestampFieldOffset = cls.getTimestampField() != null ? 1 : 0;
		for (int i = 0; i < srcFields.length; i++) {
			DatastoreObject.copyField(obj,
					(DatastoreSchemaField) srcFields[i], dest,
					destFields[i + timestampFieldOffset]);
		}
		// The new object takes on obj's datastore info.
		dest.setDatastoreInfo(obj.getDatastoreInfo());
		return dest;
	}

	/**
	 * @see com.bralevo.odbms.model.transcriber.Transcriber#writeObject(com.bralevo.odbms.model.DatastoreObject,
	 *      com.bralevo.odbms.model.DatastoreSchemaField, java.lang.Object)
	 */
	public void writeObject(final DatastoreObject obj,
			final DatastoreSchemaField field, final Object value) {
		writeObject(obj, field, value, DatastoreObject.class);
		// The field's own LOID slot is written as 0 for null and non-null values alike.
		obj.writeLOID(field, 0L);
		if (value == null) {
			final SchemaField[] aggregateFields = field.getAggregateFields();
			for (int i = 0; i < aggregateFields.length; i++) {
				final DatastoreSchemaField f = (DatastoreSchemaField) aggregateFields[i];
				obj.writeInitialValue(f);
			}
			return;
		}
		final DatastoreObject src = (DatastoreObject) value;
		final DatastoreSchemaClass cls = src.getSchemaClass();
		if (!cls.getName().equals(field.getDomain().getName())) {
			throw PackageHelper.logException(LOGNAME, "writeObject",
					new TranscriberException("FIELD_INVALID_DOMAIN",
							new Object[] {
									field.getName(),
									SystemSchemaClass
											.getDomainAsString(field),
									src.getSchemaClass().getName()
							}));
		}
		final DatastoreSchemaField[] srcFields = cls.getAllFields();
		final SchemaField[] destFields = field.getAggregateFields();
		// Same offset as in readObject; the loop runs over the aggregate fields, so the source
		// class needs at least that many fields after the offset.
		final int timestampFieldOffset = cls.getTimestampField() != null ? 1
				: 0;
		for (int i = 0; i < destFields.length; i++) {
			DatastoreObject.copyField(src, srcFields[i
					+ timestampFieldOffset], obj,
					(DatastoreSchemaField) destFields[i]);
		}
	}
}
