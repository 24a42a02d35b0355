/*
 * A "drop-class" schema edit that holds one class name. Applying it looks the class up in the
 * datastore model and deletes it through the inherited editor, and a class that is not found is
 * skipped without error. The name round-trips through the "class" property, and equality and
 * hashing depend on it alone.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

public final class DropClassEdit extends AbstractSchemaEdit {

	private static final String LOGNAME = DropClassEdit.class.getName();

	public DropClassEdit(String className) {
		_className = className;
	}

	public DropClassEdit(Properties properties) {
		_className = properties.getProperty("class");
		// A missing key fails here, so hashCode and equals never see a null name.
		if (_className == null) {
			throw PackageHelper.logException(LOGNAME, "DropClassEdit", new SchemaException(
					"INVALID_SCHEMA_EDIT_PROPERTIES", new Object[] { getType() }));
		}
	}

	@Override
	public String getType() {
		return "drop-class";
	}

	@Override
	public Properties getProperties() {
		Properties properties = new Properties();
		properties.put("class", _className);
		return properties;
	}

	@Override
	public void apply(UserSchemaModel aUserModel, DatastoreSchemaModel pModel) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "apply", _className);
		}
		DatastoreSchemaClass pClass = _editor.findClass(_className, pModel
				.getDatastoreInfo());
		// The null check makes the edit repeatable: applying it after the class is already gone
		// does nothing.
		if (pClass != null) {
			_editor.deleteClass(pClass, pModel);
		}

		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "apply");
		}
	}

	@Override
	public int hashCode() {
		return _className.hashCode();
	}

	@Override
	public boolean equals(Object that) {
		if (this == that) {
			return true;
		}
		if (that instanceof DropClassEdit) {
			DropClassEdit another = (DropClassEdit) that;
			return _className.equals(another._className);
		} else {
			return false;
		}
	}

	@Override
	protected int getOrdering() {
		return 14;
	}

}
