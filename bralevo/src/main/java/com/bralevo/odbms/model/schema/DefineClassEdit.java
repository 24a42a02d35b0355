/*
 * A schema edit of type "define-class" that stores one class name and changes neither model when
 * applied. The name round-trips through a Properties entry keyed "class", and equality and hashing
 * use only that name, so two edits for the same class compare equal.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

public final class DefineClassEdit extends AbstractSchemaEdit {

	private static final String LOGNAME = DefineClassEdit.class.getName();

	public DefineClassEdit(String className) {
		_className = className;
	}

	public DefineClassEdit(Properties properties) {
		// A missing "class" key fails construction here rather than leaving a null name that
		// hashCode and equals would dereference. getType() is safe to call at this point because
		// it returns a constant and reads no instance state.
		_className = properties.getProperty("class");
		if (_className == null) {
			throw PackageHelper.logException(LOGNAME, "DefineClassEdit", new SchemaException(
					"INVALID_SCHEMA_EDIT_PROPERTIES", new Object[] { getType() }));
		}
	}

	@Override
	public String getType() {
		return "define-class";
	}

	@Override
	public Properties getProperties() {
		Properties properties = new Properties();
		properties.put("class", _className);
		return properties;
	}

	@Override
	public void apply(UserSchemaModel aUserModel, DatastoreSchemaModel pModel) {
		// This edit does nothing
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
		if (that instanceof DefineClassEdit) {
			DefineClassEdit another = (DefineClassEdit) that;
			return _className.equals(another._className);
		} else {
			return false;
		}
	}

	@Override
	protected int getOrdering() {
		return 9;
	}

}
