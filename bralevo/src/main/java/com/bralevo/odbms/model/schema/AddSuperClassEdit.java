/*
 * Records and replays a schema edit that inserts a superclass into a datastore class's hierarchy,
 * optionally naming a superclass to pull up. The pull-up name is optional throughout. The
 * properties constructor accepts its absence, getProperties omits its key when it is null, and
 * apply skips its check. apply rejects a superclass that is already assignable from the class and
 * requires any pull-up class to be assignable from it. It then delegates the change to the shared
 * editor.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Edit to add a superclass to the inheritance hierarchy of a class.
 * 
 */
public final class AddSuperClassEdit extends AbstractSchemaEdit {

    private static final String LOGNAME = AddSuperClassEdit.class.getName();

    private final String _superClassName;

    /**
     * May be null, meaning no pull-up superclass; in that case apply passes null to the editor.
     */
    private final String _pullUpSuperClassName;

    /**
     * Create the edit from the class, superclass and pull-up superclass names.
     */
    public AddSuperClassEdit(String className, String superClassName,
            String pullUpSuperClassName) {
        _className = className;
        _superClassName = superClassName;
        _pullUpSuperClassName = pullUpSuperClassName;
    }

    /**
     * Restore the edit from its properties.
     */
    public AddSuperClassEdit(Properties properties) {
        _className = properties.getProperty("class");
        _superClassName = properties
                .getProperty("super-class");
        _pullUpSuperClassName = properties
                .getProperty("pull-up-super-class");
        // Only class and super-class are required; a missing pull-up-super-class key leaves the
        // field null.
        if (_className == null || _superClassName == null) {
            throw PackageHelper.logException(LOGNAME, "AddSuperClassEdit",
                    new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                            new Object[] { getType() }));
        }
    }

    @Override
    public String getType() {
        return "add-super-class";
    }

    @Override
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("super-class",
                _superClassName);
        // Properties cannot hold null values, so the key is left out instead; the restoring
        // constructor then reads the absent key back as null.
        if (_pullUpSuperClassName != null) {
            properties.put("pull-up-super-class",
                    _pullUpSuperClassName);
        }
        return properties;
    }

    @Override
    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", new Object[] { _className,
                    _superClassName });
        }

        // Get the datastore class this is for
        DatastoreSchemaClass pClass = getSchemaClass(pModel,
                _className);

        // Fail if the superclass is already in place
        DatastoreSchemaClass pSuperClass = getSchemaClass(pModel,
                _superClassName);
        // A superclass that is already assignable from the class is rejected with
        // SUPER_CLASS_ALREADY_EXISTS rather than added a second time.
        if (pSuperClass.isAssignableFrom(pClass)) {
            throw PackageHelper.logException(LOGNAME, "apply", new SchemaException(
                    "SUPER_CLASS_ALREADY_EXISTS", new Object[] {_className, _superClassName,
                    pModel.getDatastoreInfo().toString() }));
        }
        DatastoreSchemaClass pPullUpSuperClass = null;
        if (_pullUpSuperClassName != null) {
            pPullUpSuperClass = getSchemaClass(pModel,
                    _pullUpSuperClassName);
            // The named pull-up class must already be assignable from the class; otherwise apply
            // fails with SUPER_CLASS_NOT_FOUND.
            if (!pPullUpSuperClass.isAssignableFrom(pClass)) {
                throw PackageHelper.logException(LOGNAME, "apply", new SchemaException(
                        "SUPER_CLASS_NOT_FOUND", new Object[] { _className,
                                _pullUpSuperClassName, pModel.getDatastoreInfo()
                                        .toString() }));
            }
        }

        _editor.addSuperClassToInheritanceHierarchy(pClass, pSuperClass,
                pPullUpSuperClass);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "apply");
        }
    }

    /**
     * Get the hash code.
     */
    @Override
    public int hashCode() {
        // The pull-up name is left out of the hash. Edits that differ only in it share a hash
        // code, but equals still tells them apart.
        return _className.hashCode() ^ _superClassName.hashCode();
    }

    /**
     * Compare for equality.
     */
    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that instanceof AddSuperClassEdit) {
            AddSuperClassEdit another = ((AddSuperClassEdit) that);
            // The pull-up names match when both are null, or when this one is non-null and equal
            // to the other's.
            return (this._className.equals(another._className)
                    && this._superClassName
                            .equals(another._superClassName) && (this._pullUpSuperClassName == null
                    && another._pullUpSuperClassName == null
                    || this._pullUpSuperClassName != null
                            && this._pullUpSuperClassName
                                    .equals(another._pullUpSuperClassName)));
        }
        return false;
    }

    @Override
    protected int getOrdering() {
        // Returns 8, the lowest value among the edits here and the same as the surrogate
        // superclass edit.
        return 8;
    }

}
