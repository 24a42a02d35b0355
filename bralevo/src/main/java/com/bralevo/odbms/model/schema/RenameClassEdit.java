package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Rename a class.
 * XML Example: <pre>
 * &lt;rename-class
 *   class="com.xyz.Employee"
 *   name="JDO_Employee"
 * /&gt;
 * </pre>
 *
 * @see PackageHelper
 */
public final class RenameClassEdit extends AbstractSchemaEdit {

    private static final String LOGNAME = RenameClassEdit.class.getName();

    private final String _newName;

    /**
     * Create an edit to rename a class.
     *
     * @param className the name of the class
     * @param newName   the new name of the class
     */
    public RenameClassEdit(String className, String newName) {
        _className = className;
        _newName = newName;
    }

    /**
     * Create an edit to rename a class using the
     * value of properties returned from {@link #getProperties()}.
     * You must use this constructor to create edits from XML.
     *
     * @throws SchemaException
     * @see PackageHelper
     */
    public RenameClassEdit(Properties properties) {
        _className = properties.getProperty("class");
        _newName = properties.getProperty("name");
        // Both the old and the new name are required.
        if (_className == null || _newName == null) {
            throw PackageHelper.logException(LOGNAME, "RenameClassEdit", new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES", new Object[]{getType()}));
        }
    }

    /**
     * Return the type identifier for this edit that matches the
     * identifier in the mapping file.
     */
    @Override
    public String getType() {
        return "rename-class";
    }

    /**
     * Return the properties that define this edit.
     */
    @Override
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("name", _newName);
        return properties;
    }

    /**
     * Apply this edit to schema the specified model.  The model is
     * changed, and the corresponding datastore changes are made.
     * <p/>
     * The class must exist and no class may already have the new name;
     * otherwise an exception is thrown.
     *
     * @param aUserModel
     * @param pModel
     */
    @Override
    public void apply(UserSchemaModel aUserModel, DatastoreSchemaModel pModel) {
        DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
        // The lookup is by the new name within the datastore of pModel, so any class there with
        // that name blocks the rename.
        DatastoreSchemaClass existingClass = _editor.findClass(_newName, pModel.getDatastoreInfo());
        if (existingClass != null) {
            throw PackageHelper.logException(LOGNAME, "apply", new SchemaException("CLASS_ALREADY_EXISTS", new Object[]{existingClass.toString(), pModel.getDatastoreInfo().toString()}));
        }
        // The rename happens only after the collision check has passed.
        _editor.renameClass(pClass, _newName);
    }

    //
    // For collections, sets, and use by HashMap.
    //

    @Override
    public int hashCode() {
        // The sum is symmetric, so swapping the old and new names gives the same hash; equals
        // still tells the two edits apart.
        return _className.hashCode() + _newName.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that instanceof RenameClassEdit) {
            RenameClassEdit another = (RenameClassEdit) that;
            return _className.equals(another._className) &&
                     _newName.equals(another._newName);
        }
        return false;
    }

    @Override
    protected int getOrdering() {
        // Highest getOrdering value among the edits in this package shown here.
        return 17;
    }

}
