/*
 * A user-schema edit that finds one field in the user model, by class name and qualified field
 * name, and marks it virtual against the datastore info. Both names are exported as the "class"
 * and "field" properties and together define equality and hashing.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

public final class MarkUserFieldAsVirtualEdit extends AbstractUserSchemaEdit {

	private final String _qualifiedFieldName;

	public MarkUserFieldAsVirtualEdit(String className,
			String qualifiedFieldName) {
		_className = className;
		_qualifiedFieldName = qualifiedFieldName;
	}

	@Override
	public String getType() {
		return "add-field";
	}

	@Override
	public Properties getProperties() {
		Properties properties = new Properties();
		properties.put("class", _className);
		properties.put("field", _qualifiedFieldName);
		return properties;
	}

	public String getFieldName() {
		return _qualifiedFieldName;
	}

	@Override
	public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {

		UserSchemaClass uClass = getSchemaClass(uModel, _className);
		UserSchemaField uField = uClass.getField(_qualifiedFieldName);
		uField.markAsVirtual(pModel.getDatastoreInfo());
	}

	@Override
	public int hashCode() {
		// Summing the two hashes stays consistent with equals, which requires both names to match.
		// For example, two edits with the names swapped get equal hashes but are not equal.
		return _className.hashCode() + _qualifiedFieldName.hashCode();
	}

	@Override
	public boolean equals(Object that) {
		if (this == that) {
			return true;
		}
		if (that instanceof MarkUserFieldAsVirtualEdit) {
			MarkUserFieldAsVirtualEdit another = (MarkUserFieldAsVirtualEdit) that;
			return _className.equals(another._className)
					&& _qualifiedFieldName.equals(another._qualifiedFieldName);
		} else {
			return false;
		}
	}

	@Override
	protected int getOrdering() {
		return 10;
	}

}
