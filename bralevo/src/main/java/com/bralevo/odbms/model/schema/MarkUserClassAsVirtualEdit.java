/*
 * A user-schema edit that finds one user class by name and marks it virtual against the datastore
 * model's info. Its only state is the class name, which is also its sole property and the basis of
 * equals and hashCode.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

public final class MarkUserClassAsVirtualEdit extends AbstractUserSchemaEdit {

	public MarkUserClassAsVirtualEdit(String className) {
		_className = className;
	}

	@Override
	public String getType() {
		return "domain";
	}

	@Override
	public Properties getProperties() {
		Properties properties = new Properties();
		properties.put("class", _className);
		return properties;
	}

	@Override
	public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {

		// The class is changed in place in the user model; the datastore model only supplies its
		// info.
		UserSchemaClass uClass = getSchemaClass(uModel, _className);
		uClass.markAsVirtual(pModel.getDatastoreInfo());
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
		if (that instanceof MarkUserClassAsVirtualEdit) {
			MarkUserClassAsVirtualEdit another = (MarkUserClassAsVirtualEdit) that;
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
