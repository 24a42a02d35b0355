/*
 * Represents renaming one declared field of a datastore schema class. It is built either from
 * three explicit names or from a Properties map keyed by SchemaEditFactory's property constants,
 * and getProperties writes the same three keys back. apply looks up the class and the field in the
 * datastore model and rejects the rename when the class already declares a field with the target
 * name. Otherwise it hands the change to the inherited _editor. equals and hashCode use all three
 * names, so two edits for the same class, field and new name count as the same edit.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

public final class RenameFieldEdit extends AbstractSchemaEdit {

    private final static String LOGNAME = RenameFieldEdit.class.getName(); 
    
    private final String _fieldName;

    private final String _newName;

    public RenameFieldEdit(final String className, final String fieldName,
            final String newName) {
        _className = className;
        _fieldName = fieldName;
        _newName = newName;
    }

    /**
     * All three properties must be present. If any is missing, an INVALID_SCHEMA_EDIT_PROPERTIES
     * exception carrying this edit's type is passed through PackageHelper.logException and thrown,
     * so no half-filled edit is created.
     */
    public RenameFieldEdit(final Properties properties) {
        _className = properties.getProperty(SchemaEditFactory.CLASS_PROPERTY);
        _fieldName = properties.getProperty(SchemaEditFactory.FIELD_PROPERTY);
        _newName = properties.getProperty(SchemaEditFactory.NAME_PROPERTY);
        if (_className == null || _fieldName == null || _newName == null) {
            throw PackageHelper.logException(LOGNAME, 
                                "RenameFieldEdit", 
                                new SchemaException(
                                    SchemaException.INVALID_SCHEMA_EDIT_PROPERTIES,
                                    new Object[]{getType()}));
        }
    }

    public String getType() {
        return SchemaEditFactory.RENAME_FIELD;
    }

    /**
     * Writes the same three keys that the Properties constructor reads, so the returned map can
     * rebuild an equal edit.
     */
    public Properties getProperties() {
        final Properties properties = new Properties();
        properties.put(SchemaEditFactory.CLASS_PROPERTY, _className);
        properties.put(SchemaEditFactory.FIELD_PROPERTY, _fieldName);
        properties.put(SchemaEditFactory.NAME_PROPERTY, _newName);
        return properties;
    }

    public void apply(final UserSchemaModel uModel,
            final DatastoreSchemaModel pModel) {
        final DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
        final DatastoreSchemaField pField = getSchemaField(pModel, pClass,
                _fieldName);
        // Only fields declared on the class itself are checked. The check runs before renameField,
        // so a name clash stops the edit before the editor is called.
        final DatastoreSchemaField existingField = pClass
                .getDeclaredField(_newName);
        if (existingField != null) {
            throw PackageHelper.logException(LOGNAME, 
                                "apply", 
                                new SchemaException(
                                    SchemaException.FIELD_ALREADY_EXISTS,
                                    new Object[]{existingField.toString(),
                                                 pClass.toString(),
                                                 pModel.getDatastoreInfo().toString()}));
        }
        _editor.renameField(pClass, pField, _newName);
    }

    /**
     * Summing the three hash codes keeps hashCode consistent with equals. Both methods expect all
     * three names to be non-null, which the Properties constructor ensures.
     */
    public int hashCode() {
        return _className.hashCode() + _fieldName.hashCode()
                + _newName.hashCode();
    }

    public boolean equals(Object that) {
        if (this == that) {
            return true;
        } else if (that instanceof RenameFieldEdit) {
            final RenameFieldEdit another = (RenameFieldEdit) that;
            return _className.equals(another._className)
                    && _fieldName.equals(another._fieldName)
                    && _newName.equals(another._newName);
        } else {
            return false;
        }
    }
    
    /**
     * Sort key for SchemaEditCollection.getOrderedEdits, where lower values come first. A rename
     * (17) therefore sorts after a ReorderFieldsClassEdit (0).
     */
    protected int getOrdering() {
        return 17;
    }
}
