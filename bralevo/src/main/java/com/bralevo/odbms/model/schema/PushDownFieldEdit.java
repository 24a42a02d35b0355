package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Push down a field from a super class.
 * XML Example: <pre>
 * &lt;push-down-field
 *   class="com.xyz.Employee"
 *   declaring-class="com.xyz.BaseObject"
 *   field="modified"
 * /&gt;
 * </pre>
 *
 * @see PackageHelper
 */
public final class PushDownFieldEdit extends AbstractSchemaEdit {

    /**
     * Exception logging in this class uses this name, so log records are attributed to this class.
     */
    private static final String LOGNAME = PushDownFieldEdit.class.getName();

    /**
     * equals and hashCode dereference all three names, so none of them may be null, whichever
     * constructor is used.
     */
    private final String _declaringClassName;
    private final String _fieldName;
    private final boolean _keepInBaseClass;

    /**
     * Create an edit to push down a field from a super class.
     *
     * @param className          the class to add the field to
     * @param declaringClassName the class to push down the field from
     * @param fieldName          the name of the field
     * @param keepInBaseClass    whether the slot of the pushed down field should NOT be removed
     *                           from the base (super) class
     */
    public PushDownFieldEdit(String className, String declaringClassName, String fieldName, boolean keepInBaseClass) {
        _className = className;
        _declaringClassName = declaringClassName;
        _fieldName = fieldName;
        this._keepInBaseClass = keepInBaseClass;
    }

    /**
     * Create an edit to push down a field from a super class using
     * the value of properties returned from {@link #getProperties()}.
     * You must use this constructor to create edits from XML.
     *
     * @throws SchemaException
     * @see PackageHelper
     */
    public PushDownFieldEdit(Properties properties) {
        _className = properties.getProperty("class");
        _declaringClassName = properties.getProperty("declaring-class");
        _fieldName = properties.getProperty("field");
        // Boolean.valueOf gives true only for "true" in any letter case; a missing or other value
        // gives false, so by default the slot is not kept in the base class.
        _keepInBaseClass = Boolean.valueOf(properties.getProperty("keep-in-base-class"));
        // keep-in-base-class is optional; only the three names are required.
        if (_className == null || _declaringClassName == null || _fieldName == null) {
            throw PackageHelper.logException(LOGNAME, "PushDownFieldEdit", new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES", new Object[]{getType()}));
        }
    }

    /**
     * Return the type identifier for this edit that matches the
     * identifier in the mapping file.
     */
    @Override
    public String getType() {
        return "push-down-field";
    }

    /**
     * Return the properties that define this edit.
     */
    @Override
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("declaring-class", _declaringClassName);
        properties.put("field", _fieldName);
        if (_keepInBaseClass) {
            properties.put("keep-in-base-class", "true");
        }
        return properties;
    }

    public String getDeclaringClassName() {
        return _declaringClassName;
    }

    public String getFieldName() {
        return _fieldName;
    }

    /**
     * Apply this edit to schema the specified model.  The model is
     * changed, and the corresponding datastore changes are made.
     *
     * @param uModel the model
     */
    @Override
    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", new Object[]{_className, _declaringClassName, _fieldName});
        }
        DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
        // The declaring class is resolved through pClass's hierarchy by getSuperClass, not looked
        // up by name alone.
        DatastoreSchemaClass pSuperClass = getSuperClass(pModel, pClass, _declaringClassName);
        // If the declaring class has no such declared field, the INHERITED_FIELD_NOT_FOUND branch
        // below is taken.
        DatastoreSchemaField pSuperClassField = pSuperClass.getDeclaredField(_fieldName);
        if (pSuperClassField != null) {
            // The check uses the superclass field's own name, so the pushed field cannot collide
            // with a field the subclass already declares.
            DatastoreSchemaField existingField = pClass.getDeclaredField(pSuperClassField.getName());
            if (existingField != null) { // field already declared in the class
                throw PackageHelper.logException(LOGNAME, "apply", new SchemaException("FIELD_ALREADY_EXISTS", new Object[]{pSuperClassField.getName(), pClass.getName(), pModel.getDatastoreInfo().toString()}));

            } else {
                _editor.pushDownFieldFromSuperClass(pClass, pSuperClass, pSuperClassField, uModel, _keepInBaseClass);
            }
        } else {
            throw PackageHelper.logException(LOGNAME, "apply", new SchemaException("INHERITED_FIELD_NOT_FOUND", new Object[]{_fieldName, pSuperClass.getName(), pModel.getDatastoreInfo().toString()}));
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "apply");
        }
    }

    //
    // For collections, sets, and use by HashMap.
    //

    @Override
    public int hashCode() {
        // XOR ignores order and cancels equal terms: if the class and the declaring class have the
        // same name, their hashes give 0 and only the field hash remains. equals still tells such
        // edits apart.
        return _className.hashCode() ^ _declaringClassName.hashCode() ^ _fieldName.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that instanceof PushDownFieldEdit) {
            PushDownFieldEdit another = (PushDownFieldEdit) that;
            return _className.equals(another._className) && _declaringClassName.equals(another._declaringClassName) && _fieldName.equals(another._fieldName);
        }
        return false;
    }

    @Override
    protected int getOrdering() {
        // Rank of this edit type among the other edits' getOrdering values (remove-index 1 up to
        // rename-class 17).
        return 6;
    }
}
