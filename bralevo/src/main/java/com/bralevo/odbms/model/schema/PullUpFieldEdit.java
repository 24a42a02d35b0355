/*
 * A "pull-up-field" edit that moves a field from a datastore class up to the named superclass.
 * Apply resolves the class, the field and the superclass in the datastore model. It fails with
 * FIELD_ALREADY_EXISTS if the superclass already declares a field of that name; otherwise it
 * resolves the field in the user model's declaring class and hands all four to the editor. The
 * three names are required, round-trip through properties, and define equality.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

public final class PullUpFieldEdit extends AbstractSchemaEdit {

	private final String _declaringClassName;
	private final String _fieldName;

	public PullUpFieldEdit(String className, String declaringClassName,
			String fieldName) {
		_className = className;
		_declaringClassName = declaringClassName;
		_fieldName = fieldName;

		// Both constructors pass through this check, so a Properties object missing any of the
		// three keys also fails here.
		if (_className == null || _declaringClassName == null
				|| _fieldName == null) {
			throw PackageHelper.logException(LOGNAME, "PullUpFieldEdit", new SchemaException(
					"INVALID_SCHEMA_EDIT_PROPERTIES",
					new Object[] { getType() }));
		}
	}

	public PullUpFieldEdit(Properties properties) {
		this(properties.getProperty("class"), properties
				.getProperty("declaring-class"), properties
				.getProperty("field"));
	}

	@Override
	public String getType() {
		return "pull-up-field";
	}

	@Override
	public Properties getProperties() {
		Properties properties = new Properties();
		properties.put("class", _className);
		properties.put("declaring-class", _declaringClassName);
		properties.put("field", _fieldName);
		return properties;
	}

	public String getDeclaringClassName() {
		return _declaringClassName;
	}

	public String getFieldName() {
		return _fieldName;
	}

	@Override
	public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "apply", new Object[] { _className,
					_declaringClassName, _fieldName });
		}
		DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
		DatastoreSchemaField pField = getSchemaField(pModel, pClass, _fieldName);
		DatastoreSchemaClass pSuperClass = getSuperClass(pModel, pClass,
				_declaringClassName);

		// Only fields declared directly on the superclass count. Checking before the editor call
		// means nothing is moved when the name is already taken.
		DatastoreSchemaField pSuperClassField = pSuperClass
				.getDeclaredField(pField.getName());
		if (pSuperClassField != null) {
			throw PackageHelper.logException(LOGNAME, "apply", new SchemaException(
					"FIELD_ALREADY_EXISTS", new Object[] {
							pSuperClassField.toString(),
							pSuperClass.toString(), pModel.getDatastoreInfo().toString() }));
		}
		// The user field is read from the declaring class in the user model, not from _className.
		UserSchemaClass uClass = getSchemaClass(uModel, _declaringClassName);
		UserSchemaField uField = getSchemaField(uClass, _fieldName);
		_editor.pullUpFieldToSuperClass(pClass, pSuperClass, pField, uField);

		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "apply");
		}
	}

	@Override
	public int hashCode() {
		// XOR of the three name hashes; equal edits share all three names and so always get the
		// same hash.
		return _className.hashCode() ^ _declaringClassName.hashCode()
				^ _fieldName.hashCode();
	}

	@Override
	public boolean equals(Object that) {
		if (this == that) {
			return true;
		}
		if (that instanceof PullUpFieldEdit) {
			PullUpFieldEdit another = (PullUpFieldEdit) that;
			return _className.equals(another._className)
					&& _declaringClassName.equals(another._declaringClassName)
					&& _fieldName.equals(another._fieldName);
		} else {
			return false;
		}
	}

	@Override
	protected int getOrdering() {
		return 5;
	}

	private static final String LOGNAME = PullUpFieldEdit.class.getName();

}
