/*
 * Wraps another edit so it can sit among real edits under that edit's type while doing nothing:
 * apply is empty, its properties are empty, and its ordering key is 0.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Not a real edit but rather a placeholder wrapping another edit.
 */
public class PlaceholderSchemaEdit extends AbstractSchemaEdit {

	private final AbstractSchemaEdit edit;

	PlaceholderSchemaEdit(AbstractSchemaEdit edit) {
		this.edit = edit;
	}

	public AbstractSchemaEdit getEdit() {
		return edit;
	}

	@Override
	protected int getOrdering() {
		// they are not really ordered
		return 0;
	}

	@Override
	public void apply(UserSchemaModel userModel, DatastoreSchemaModel datastoreModel) {
		// nothing to apply
	}

	@Override
	public Properties getProperties() {
		return new Properties();
	}

	@Override
	public String getType() {
		return edit.getType();
	}

	@Override
	public int hashCode() {
		// A constant hash keeps hashCode consistent with equals, which compares only the wrapped
		// edits. The cost is that every placeholder shares one hash value.
		return 0;
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		} else if (other instanceof PlaceholderSchemaEdit) {
			return edit.equals(((PlaceholderSchemaEdit) other).getEdit());
		} else {
			return false;
		}
	}
}
