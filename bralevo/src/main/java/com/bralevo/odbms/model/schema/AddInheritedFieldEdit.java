/*
 * Records and replays a schema edit that makes a datastore class carry a field declared by one of
 * its superclasses. The edit can be built from three names, or from a Properties object whose
 * class, declaring-class and field keys match those written by getProperties, so saving and
 * restoring round-trips. apply resolves the user-model declaring class and field, then looks in
 * the datastore class for a field with the same qualified name. It then returns, fails, or finds
 * the first superclass holding the field and hands the change to the shared editor. equals and
 * hashCode both use all three names.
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
 * Edit to add an inherited field to a datastore class.
 * 
 */
public final class AddInheritedFieldEdit extends AbstractSchemaEdit {

    /**
     * Class name used as the logger source for entry and exit traces and for logged exceptions.
     */
    private static final String LOGNAME = AddInheritedFieldEdit.class
            .getName();

    /**
     * Name of the user-model class that declares the field; apply looks the field up there, not in
     * the target class.
     */
    private final String _declaringClassName;

    private final String _fieldName;

    /**
     * Create the edit from the class, declaring class and field names.
     */
    public AddInheritedFieldEdit(String className, String declaringClassName,
            String fieldName) {
        _className = className;
        _declaringClassName = declaringClassName;
        _fieldName = fieldName;
    }

    /**
     * Restore the edit from its properties.
     */
    public AddInheritedFieldEdit(Properties properties) {
        // A missing key leaves its field null, and the check below rejects any such instance, so
        // equals and hashCode can safely dereference all three names afterwards.
        _className = properties.getProperty("class");
        _declaringClassName = properties
                .getProperty("declaring-class");
        _fieldName = properties.getProperty("field");
        if (_className == null || _declaringClassName == null
                || _fieldName == null) {
            throw PackageHelper.logException(LOGNAME, "AddFieldEdit",
                    new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                            new Object[] { getType() }));
        }
    }

    @Override
    public String getType() {
        return "add-inherited-field";
    }

    @Override
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("declaring-class",
                _declaringClassName);
        properties.put("field", _fieldName);
        return properties;
    }

    @Override
    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", new Object[] { _className,
                    _declaringClassName, _fieldName });
        }

        DatastoreSchemaClass pClass = getSchemaClass(pModel,
                _className);
        UserSchemaClass uDeclaringClass = getSchemaClass(uModel,
                _declaringClassName);
        UserSchemaField uInheritedField = getSchemaField(uDeclaringClass,
                _fieldName);

        // The lookup uses the qualified name taken from the user field, so a field with the same
        // simple name but a different qualifier does not match here.
        DatastoreSchemaField pField = pClass.getField(uInheritedField
                .getQualifiedName());
        if (pField != null) {
            // If the found field's declaring class name equals the user field's, the edit was
            // already applied and repeating it does nothing. A different declaring class means a
            // clashing field, reported as FIELD_ALREADY_EXISTS.
            if (pField.getDeclaringSchemaClass().getName().equals(
                    uInheritedField.getDeclaringSchemaClass().getName())
                    == false) {
                throw PackageHelper.logException(LOGNAME, "apply",
                        new SchemaException("FIELD_ALREADY_EXISTS",
                                new Object[] { pField, pClass,
                                        pModel.getDatastoreInfo().toString() }));
            } else {
                // The inherited field was already added to this class, so
                // return silently
                return;
            }
        } else {
            // Find the first superclass that holds the field
            DatastoreSchemaClass[] superclasses = pClass.getSuperClasses();
            DatastoreSchemaClass pSuperClass = null;
            // The loop stops at the first array entry that holds the field, so with superclasses
            // [B, A] both holding it, B is chosen; the order is whatever getSuperClasses returns.
            for (int i = 0; i < superclasses.length && pSuperClass == null; i++) {
                if (superclasses[i].getField(uInheritedField.getQualifiedName())
                        != null) {
                    pSuperClass = superclasses[i];
                }
            }
            // No superclass of the datastore class holds the field, so there is nothing to inherit
            // from.
            if (pSuperClass == null) {
                throw PackageHelper.logException(LOGNAME, "apply",
                        new SchemaException("INHERITED_FIELD_NOT_FOUND",
                                new Object[] { uInheritedField, pClass,
                                        pModel.getDatastoreInfo().toString() }));
            }
            _editor.addInheritedFieldToClass(pClass, pSuperClass,
                    uInheritedField);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "apply");
        }
    }

    /**
     * Get the hash code.
     */
    @Override
    public int hashCode() {
        // XOR of the three name hashes, consistent with equals, which compares the same three
        // names.
        return _className.hashCode() ^ _fieldName.hashCode()
                ^ _declaringClassName.hashCode();
    }

    /**
     * Compare for equality.
     */
    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that instanceof AddInheritedFieldEdit) {
            AddInheritedFieldEdit another = ((AddInheritedFieldEdit) that);
            return (this._className.equals(another._className)
                    && this._declaringClassName
                            .equals(another._declaringClassName) && this._fieldName
                    .equals(another._fieldName));
        }
        return false;
    }

    /**
     * @return the declaring class name.
     */
    public String getDeclaringClassName() {
        return _declaringClassName;
    }

    /**
     * @return the inherited field name.
     */
    public String getFieldName() {
        return _fieldName;
    }

    @Override
    protected int getOrdering() {
        // Returns 10, between the 8 of the superclass edits and the 11 of the synthetic field
        // edit.
        return 10;
    }

}
