/*
 * Records and replays a schema edit that adds a synthetic field, tied to a named base field, to a
 * datastore class. The three names travel through getProperties and the restoring constructor
 * under the keys class, field and synthetic-field. apply resolves the datastore class and its base
 * field, then takes the synthetic field's definition from the user-model class of the same name.
 * It fails if the datastore class already declares a field with the synthetic name, and otherwise
 * delegates creation to the shared editor.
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
 * Edit to add a synthetic field to a datastore class.
 * 
 */
public final class AddSyntheticFieldEdit extends AbstractSchemaEdit {

    private static final String LOGNAME = AddSyntheticFieldEdit.class
            .getName();

    private final String _fieldName;

    /**
     * Name of the synthetic field. It is looked up in the user class to get its definition and in
     * the datastore class to detect a clash.
     */
    private final String _syntheticFieldName;

    /**
     * Create the edit from the class, field and synthetic field names.
     */
    public AddSyntheticFieldEdit(String className, String fieldName,
            String syntheticFieldName) {
        _className = className;
        _fieldName = fieldName;
        _syntheticFieldName = syntheticFieldName;
    }

    /**
     * Restore the edit from its properties.
     */
    public AddSyntheticFieldEdit(Properties properties) {
        _className = properties.getProperty("class");
        _fieldName = properties.getProperty("field");
        _syntheticFieldName = properties
                .getProperty("synthetic-field");
        // All three keys are required, and any missing one rejects the edit, so hashCode and
        // equals never see a null name.
        if (_className == null || _fieldName == null
                || _syntheticFieldName == null) {
            throw PackageHelper.logException(LOGNAME, "AddSyntheticFieldEdit",
                    new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                            new Object[] { getType() }));
        }
    }

    @Override
    public String getType() {
        return "add-synthetic-field";
    }

    @Override
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("field", _fieldName);
        properties.put("synthetic-field",
                _syntheticFieldName);
        return properties;
    }

    @Override
    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        DatastoreSchemaClass pClass = getSchemaClass(pModel,
                _className);
         DatastoreSchemaField pField = getSchemaField(pModel,
                 pClass, _fieldName);

        // The same class name is used in both models, so the synthetic field's definition must
        // already exist on the user side before apply runs.
        UserSchemaClass uClass = getSchemaClass(uModel, _className);
        UserSchemaField uSyntheticField = getSchemaField(uClass,
                _syntheticFieldName);

        // Create the field in the datastore model. Fail out if it already
        // exists
        DatastoreSchemaField pSyntheticField = pClass
                .getDeclaredField(_syntheticFieldName);
        // Unlike the inherited field edit, there is no silent return for a repeat: any declared
        // field with this name fails with FIELD_ALREADY_EXISTS.
        if (pSyntheticField != null) {
            throw PackageHelper.logException(LOGNAME, "apply",
                    new SchemaException("FIELD_ALREADY_EXISTS",
                            new Object[] { pSyntheticField, pClass,
                                    pModel.getDatastoreInfo() }));
        }
        _editor.addSyntheticFieldToClass(pClass, pField, uSyntheticField);
    }

    /**
     * Get the hash code.
     */
    @Override
    public int hashCode() {
        // Sum of the three name hashes, matching the three names compared by equals.
        return _className.hashCode() + _fieldName.hashCode()
                + _syntheticFieldName.hashCode();
    }

    /**
     * Compare for equality.
     */
    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that instanceof AddSyntheticFieldEdit) {
            AddSyntheticFieldEdit another = ((AddSyntheticFieldEdit) that);
            return (this._className.equals(another._className)
                    && this._fieldName.equals(another._fieldName) && this._syntheticFieldName
                    .equals(another._syntheticFieldName));
        }
        return false;
    }

    @Override
    protected int getOrdering() {
        // Returns 11, one above the inherited field edit's 10.
        return 11;
    }

}
