package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Remove a synthetic field from a class.
 * XML Example: <pre>
 * &lt;remove-synthetic-field
 *   class="com.xyz.Employee"
 *   field="location"
 *   synthetic-field="Location"
 * /&gt;
 * </pre>
 *
 * @see PackageHelper
 */

public final class RemoveSyntheticFieldEdit extends AbstractSchemaEdit {

    private static final String LOGNAME = RemoveSyntheticFieldEdit.class.getName();

    private final String _fieldName;
    /**
     * Name of the synthetic field that belongs to the owner field _fieldName.
     */
    private final String _syntheticFieldName;

    /**
     * Create an edit to remove a synthetic field from a class.
     *
     * @param className      the class to remove the field from
     * @param fieldName      the name of the owner field
     * @param syntheticField the name of the synthetic field
     */
    public RemoveSyntheticFieldEdit(String className, String fieldName, String syntheticField) {
        _className = className;
        _fieldName = fieldName;
        _syntheticFieldName = syntheticField;
    }

    /**
     * Create an edit to remove a synthetic field from a class using the
     * value of properties returned from {@link #getProperties()}.
     * You must use this constructor to create edits from XML.
     *
     * @throws SchemaException
     * @see PackageHelper
     */
    public RemoveSyntheticFieldEdit(Properties properties) {
        _className = properties.getProperty("class");
        _fieldName = properties.getProperty("field");
        // Read under the same key that getProperties writes.
        _syntheticFieldName = properties.getProperty("synthetic-field");
        if (_className == null || _fieldName == null || _syntheticFieldName == null) {
            throw PackageHelper.logException(LOGNAME, "RemoveSyntheticFieldEdit", new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES", new Object[]{getType()}));
        }
    }

    /**
     * Return the type identifier for this edit that matches the
     * identifier in the mapping file.
     */
    @Override
    public String getType() {
        return "remove-synthetic-field";
    }

    /**
     * Return the properties that define this edit.
     */
    @Override

    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("field", _fieldName);
        properties.put("synthetic-field", _syntheticFieldName);
        return properties;
    }

    /**
     * Apply this edit to schema the specified model.  The model is
     * changed, and the corresponding datastore changes are made.
     *
     * @param uModel the user model
     */
    @Override

    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
        // Both the owner field and the synthetic field are resolved against the same pClass before
        // the editor is called.
        DatastoreSchemaField pOwnerField = getSchemaField(pModel, pClass, _fieldName);
        DatastoreSchemaField pSyntheticField = getSchemaField(pModel, pClass, _syntheticFieldName);
        _editor.removeSyntheticFieldFromClass(pClass, pOwnerField, pSyntheticField);
    }

    //
    // For collections, sets, and use by HashMap.
    //

    @Override
    public int hashCode() {
        // The sum is symmetric, so swapping any two of the names gives the same hash; equals
        // compares each name in its own position.
        return _className.hashCode() + _fieldName.hashCode() + _syntheticFieldName.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that instanceof RemoveSyntheticFieldEdit) {
            RemoveSyntheticFieldEdit another = (RemoveSyntheticFieldEdit) that;
            return _className.equals(another._className) &&
                                    _fieldName.equals(another._fieldName) &&
                                    _syntheticFieldName.equals(another._syntheticFieldName);
        }
        return false;
    }

    @Override
    protected int getOrdering() {
        // Rank of this edit type among the other edits' getOrdering values.
        return 2;
    }

}
