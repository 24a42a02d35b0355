package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Remove a field from a class.
 * XML Example: <pre>
 * &lt;remove-field
 *   class="com.xyz.Employee"
 *   field="modified"
 * /&gt;
 * </pre>
 *
 * @see PackageHelper
 */
public final class RemoveFieldEdit extends AbstractSchemaEdit {

    private static final String LOGNAME = RemoveFieldEdit.class.getName();

    /**
     * equals and hashCode dereference _className and _fieldName, so neither may be null.
     */
    private final String _fieldName;

    /**
     * Create an edit to remove a field from a class.
     *
     * @param className the class to remove the field from
     * @param fieldName the name of the field
     */
    public RemoveFieldEdit(String className, String fieldName) {
        _className = className;
        _fieldName = fieldName;
    }

    /**
     * Create an edit to remove a field from a class using the
     * value of properties returned from {@link #getProperties}.
     * You must use this constructor to create edits from XML.
     *
     * @throws SchemaException
     * @see PackageHelper
     */
    public RemoveFieldEdit(Properties properties) {
        _className = properties.getProperty("class");
        _fieldName = properties.getProperty("field");
        if (_className == null || _fieldName == null) {
            throw PackageHelper.logException(LOGNAME, "RemoveFieldEdit", new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES", new Object[]{getType()}));
        }
    }

    /**
     * Return the type identifier for this edit that matches the
     * identifier in the mapping file.
     */
    @Override
    public String getType() {
        return "remove-field";
    }

    /**
     * Return the properties that define this edit.
     */
    @Override
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("field", _fieldName);
        return properties;
    }

    public String getFieldName() {
        return _fieldName;
    }

    /**
     * Apply this edit to schema the specified model.  The model is
     * changed, and the corresponding datastore changes are made.
     *
     * @param uModel the user model
     */
    @Override
    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", new Object[]{_className, _fieldName});
        }
        DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
        DatastoreSchemaField pField = getSchemaField(pModel, pClass, _fieldName);
        // Only a field the class declares itself can be removed here. An inherited field is
        // rejected with EVOLVING_INHERITED_FIELD; RemoveInheritedFieldEdit handles that case.
        if (pField.isInherited()) {
            throw PackageHelper.logException(LOGNAME, "apply", new SchemaException("EVOLVING_INHERITED_FIELD", new Object[]{pField.toString(), pClass.toString(), pModel.getDatastoreInfo().toString()}));
        }
        // No stop-at set is passed here, whereas RemoveInheritedFieldEdit passes its own set.
        _editor.removeFieldFromClass(pClass, pField, null);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "apply");
        }
    }

    //
    // For collections, sets, and use by HashMap.
    //

    @Override
    public int hashCode() {
        // The sum is symmetric, so swapping the class and field names gives the same hash; equals
        // still tells the two edits apart.
        return _className.hashCode() + _fieldName.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that instanceof RemoveFieldEdit) {
            RemoveFieldEdit another = (RemoveFieldEdit) that;
            return _className.equals(another._className) &&
                     _fieldName.equals(another._fieldName);
        }
        return false;
    }

    @Override
    protected int getOrdering() {
        // Rank of this edit type among the other edits' getOrdering values.
        return 3;
    }

}
