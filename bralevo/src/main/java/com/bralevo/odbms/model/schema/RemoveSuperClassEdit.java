package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Remove a super class from a class.
 * XML Example: <pre>
 * &lt;remove-super-class
 *   class="com.xyz.Employee"
 *   super-class="com.xyz.Person"
 * /&gt;
 * </pre>
 *
 * @see PackageHelper
 */
public final class RemoveSuperClassEdit extends AbstractSchemaEdit {

    private static final String LOGNAME = RemoveSuperClassEdit.class.getName();

    private final String _superClassName;
    private final String _pushDownSuperClassName;
    /**
     * Not final, because setCutOldSuperClassFromBaseClass can switch it on after construction;
     * nothing sets it back to false.
     */
    private boolean _cutOldSuperClassFromBaseClass;

    /**
     * Create an edit to remove a superclass from a class.
     *
     * @param className              the class to remove the superclass from
     * @param superClassName         the superclass to remove
     * @param pushDownSuperClassName name of the push-down super class, may be null
     */
    public RemoveSuperClassEdit(String className, String superClassName, String pushDownSuperClassName) {
        this(className, superClassName, pushDownSuperClassName, false);
    }

    /**
     * Create an edit to remove a superclass from a class.
     *
     * @param className                    the class to remove the superclass from
     * @param superClassName               the superclass to remove
     * @param pushDownSuperClassName       name of the push-down super class, may be null
     * @param cutOldSuperClassFromBaseclas removes old super class from class hierarchy
     */
    public RemoveSuperClassEdit(String className, String superClassName, String pushDownSuperClassName, boolean cutOldSuperClassFromBaseclas) {
        _className = className;
        _superClassName = superClassName;
        _pushDownSuperClassName = pushDownSuperClassName;
        this._cutOldSuperClassFromBaseClass = cutOldSuperClassFromBaseclas;
    }

    /**
     * Create an edit to remove a superclass from a class using the
     * value of properties returned from {@link #getProperties}.
     * You must use this constructor to create edits from XML.
     *
     * @throws SchemaException
     * @see PackageHelper
     */
    public RemoveSuperClassEdit(Properties properties) {
        _className = properties.getProperty("class");
        _superClassName = properties.getProperty("super-class");
        // Optional; a missing key leaves it null, meaning no push-down super class.
        _pushDownSuperClassName = properties.getProperty("push-down-super-class");
        // "true".equals is case-sensitive, so "TRUE" or a missing value gives false, unlike
        // Boolean.valueOf in PushDownFieldEdit.
        this._cutOldSuperClassFromBaseClass = "true".equals(properties.getProperty("cut-old-superclass-from-baseclass"));
        // Only the class and super-class names are required; the push-down class and the cut flag
        // are optional.
        if (_className == null || _superClassName == null) {
            throw PackageHelper.logException(LOGNAME, "RemoveSuperClassEdit", new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES", new Object[]{getType()}));
        }
    }

    /**
     * Return the type identifier for this edit that matches the
     * identifier in the mapping file.
     */
    @Override
    public String getType() {
        return "remove-super-class";
    }

    public String getSuperClassName() {
        return _superClassName;
    }

    public String getPushDownSuperClassName() {
        return _pushDownSuperClassName;
    }

    public void setCutOldSuperClassFromBaseClass() {
        this._cutOldSuperClassFromBaseClass = true;
    }

    /**
     * Return the properties that define this edit.
     */
    @Override
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("super-class", _superClassName);
        // Written only when set, since the Properties constructor reads a missing key as null.
        if (_pushDownSuperClassName != null) {
            properties.put("push-down-super-class", _pushDownSuperClassName);
        }
        if (_cutOldSuperClassFromBaseClass) {
            properties.put("cut-old-superclass-from-baseclass", "true");
        }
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
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", new Object[]{_className, _superClassName});
        }
        DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
        DatastoreSchemaClass pSuperClass = getSchemaClass(pModel, _superClassName);
        // pSuperClass must be the immediate superclass as reported by isDirectSubclass; otherwise
        // SUPER_CLASS_NOT_FOUND is raised.
        if (!pClass.isDirectSubclass(pSuperClass)) {
            throw PackageHelper.logException(LOGNAME, "apply", new SchemaException("SUPER_CLASS_NOT_FOUND", new Object[]{_className, _superClassName, pModel.getDatastoreInfo().toString()}));
        }

        DatastoreSchemaClass pPushDownSuperClass = null;
        // Resolved only when named; otherwise null is passed on to the editor.
        if (_pushDownSuperClassName != null) {
            pPushDownSuperClass = getSchemaClass(pModel, _pushDownSuperClassName);
        }

        _editor.removeSuperClassFromInheritanceHierarchy(pClass, pSuperClass, pPushDownSuperClass, _cutOldSuperClassFromBaseClass, uModel);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "apply");
        }
    }

    //
    // For collections, sets, and use by HashMap.
    //

    @Override
    public int hashCode() {
        // The push-down name and cut flag are left out of the hash; equals compares them, but
        // equal edits still hash alike.
        return _className.hashCode() ^ _superClassName.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }

        if (that instanceof RemoveSuperClassEdit) {
            RemoveSuperClassEdit another = (RemoveSuperClassEdit) that;
            // Null-safe comparison of push-down names: two nulls are equal, while one null and one
            // set name are not.
            return (_className.equals(another._className) && _superClassName.equals(another._superClassName) &&
                    ((_pushDownSuperClassName == null && another._pushDownSuperClassName == null) ||
                     (_pushDownSuperClassName != null && _pushDownSuperClassName.equals(another._pushDownSuperClassName))) &&
                    _cutOldSuperClassFromBaseClass == another._cutOldSuperClassFromBaseClass);
        }
        return false;
    }

    @Override
    protected int getOrdering() {
        // Rank of this edit type among the other edits' getOrdering values.
        return 7;
    }

}
