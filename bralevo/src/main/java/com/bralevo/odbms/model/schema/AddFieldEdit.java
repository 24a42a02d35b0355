/*
 * Edit that adds one field, taken from the user schema, to an existing datastore class. It is
 * built either from a class name and field name or from properties with the keys class and field,
 * which getProperties writes back. apply resolves the datastore class, the user class and the user
 * field. It refuses if the datastore class already declares the field, and otherwise hands both to
 * the editor, so setEditor must be called first.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Add a field to an existing class. 
 *
 */
public final class AddFieldEdit extends AbstractSchemaEdit {

    private static final String LOGNAME = AddFieldEdit.class.getName();

    private final String _fieldName;

    public AddFieldEdit(String className, String fieldName) {
        _className = className;
        _fieldName = fieldName;
    }

    public AddFieldEdit(Properties properties) {
        _className = properties.getProperty("class");
        _fieldName = properties.getProperty("field");
        // Both keys are required, and the error reports this edit's type.
        if (_className == null || _fieldName == null) {
            throw PackageHelper.logException(LOGNAME, "AddFieldEdit",
                new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                    new Object[]{getType()}));
        }

    }

    public String getType() {
        return "add-field";
    }

    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("field", _fieldName);
        return properties;
    }

    public String getFieldName() {
        return _fieldName;
    }

    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {

        // get the specified class information from the schema models
        DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);

        // get the specified field information from the schema models
        DatastoreSchemaField pField = pClass.getDeclaredField(_fieldName);

        UserSchemaClass uClass = getSchemaClass(uModel, _className);
        UserSchemaField uField;

        // The timestamp field comes from the user class's own accessor instead of its declared
        // fields.
        if (_fieldName.equals("o_ts_timestamp")) {
            uField = uClass.getTimestampField();
        }
        else {
            uField = getSchemaField(uClass, _fieldName);
        }

        // This check runs after the user lookups, so a missing user class or field is reported
        // before a duplicate datastore field.
        if (pField != null) {
            throw PackageHelper.logException(LOGNAME, "apply",
                new SchemaException("FIELD_ALREADY_EXISTS", new Object[]{
                    pField.toString(), pClass.toString(),
                    pModel.getDatastoreInfo().toString()}));
        }

        // add new field to datastore class
        _editor.addFieldToClass(pClass, uField);
    }

    public int hashCode() {
        // Summing both name hashes makes equal edits hash alike. A null name passed to the
        // two-argument constructor throws here.
        return (_className.hashCode() + _fieldName.hashCode());
    }

    /**
     * Succeeds if the other edit is an AddFieldEdit and the class names and
     * field names match.
     */
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that instanceof AddFieldEdit) {
            AddFieldEdit another = (AddFieldEdit) that;
            return _className.equals(another._className)
                && _fieldName.equals(another._fieldName);
        }
        return false;
    }

    protected int getOrdering() {
        // Add-field shares rank 10 with add-inherited-field.
        return ADD_FIELD_EDIT_ORDERING;
    }
}
