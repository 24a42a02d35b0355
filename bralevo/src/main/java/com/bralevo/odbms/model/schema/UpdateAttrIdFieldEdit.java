package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * This class represents an <code>edit</code> which updates the used
 * meta attribute id for a field mapping.
 *
 * @see com.bralevo.odbms.model.DatastoreSchemaField#getMetaAttributeId
 * @see com.bralevo.odbms.model.schema.SchemaEdit
 * @see Evolver
 */
public final class UpdateAttrIdFieldEdit extends
        AbstractSchemaEdit
{
    /**
     * <p>
     * The string used for logging.
     * </p>
     */
    private final static String LOGNAME =
        UpdateAttrIdFieldEdit.class.getName();

    /**
     * <p>
     * The fully-qualified class name of the class declaring the field.
     * </p>
     */
    private final String _declaringClassName;

    /**
     * <p>
     * The name of the field.
     * </p>
     */
    private final String _fieldName;

    /**
     * <p>
     * Creates a new <code>UpdateAttrIdFieldEdit</code> instance.
     * </p>
     *
     * @param   className           The fully-qualified class name of class on which the
     *                              field used the meta attribute id and whose schema
     *                              representation needs to be updated.
     * @param   declaringClassName  The fully-qualified class name of class of which
     *                              the field used the meta attribute id.
     * @param   fieldName           The field name.
     */
    public UpdateAttrIdFieldEdit(final String className,
                                 final String declaringClassName,
                                 final String fieldName)
    {
        // Arguments are not checked here. className and fieldName must be non-null because
        // hashCode and equals dereference them. All three values must be non-null for
        // getProperties, because a Properties table rejects null values.
        _className = className;
        _declaringClassName = declaringClassName;
        _fieldName = fieldName;
    }

    /**
     * Rebuilds an edit from the keys that getProperties writes. All three keys are required, and a
     * missing one raises INVALID_SCHEMA_EDIT_PROPERTIES naming this edit's type.
     */
    public UpdateAttrIdFieldEdit(final Properties properties)
    {
        _className = properties.getProperty("class");
        _declaringClassName = properties.getProperty("declaring-class");
        _fieldName = properties.getProperty("field");

        if (_className == null || _declaringClassName == null
            || _fieldName == null)
        {
            throw PackageHelper.logException(LOGNAME,
                "UpdateAttrIdFieldEdit",
                new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                    new Object[] { getType() }));
        } // if
    }

    /**
     * <p>
     * Returns the type of <code>edit</code>.
     * </p>
     *
     * @return  Always returns <code>update-field-attr-id</code>
     */
    public String getType()
    {
        return "update-field-attr-id";
    }

    /**
     * <p>
     * Return the {@link java.util.Properties} instance containing the
     * properties defining this instance.
     * </p>
     *
     * @return  See above.
     */
    public Properties getProperties()
    {
        final Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("declaring-class", _declaringClassName);
        properties.put("field", _fieldName);

        return properties;
    }

    /**
     * <p>
     * The <code>apply</code> method will find the parent schema class
     * of the specified class name. It will then do a search within that
     * class for a field with the specified name. If a single field is
     * found, the schema representation of that field will be
     * updated with the meta attribute id of the field. If not, an
     * exception will be thrown.
     * </p>
     *
     * @param   uModel  The {@link UserSchemaModel} instance which will be
     *                  updated.
     * @param   pModel  The {@link com.bralevo.odbms.model.DatastoreSchemaModel}
     *                  instance.
     */
    public void apply(final UserSchemaModel uModel,
                      final DatastoreSchemaModel pModel)
    {
        if (LOGGING)
        {
            LOGGER.entering(LOGNAME, "apply", new Object[] { _className,
                    _declaringClassName, _fieldName });
        } // if

        // The field is resolved on the declaring class in the user model. Its qualified name, not
        // the bare field name, is then looked up in the datastore class named by _className.
        final UserSchemaClass uDeclaringClass = getSchemaClass(uModel,
                _declaringClassName);
        final UserSchemaField uInheritedField = getSchemaField(
                uDeclaringClass, _fieldName);
        final DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
        final DatastoreSchemaField pField =
                pClass.getField(uInheritedField.getQualifiedName());

        if (pField == null)
        {
            throw PackageHelper.logException(LOGNAME, "apply",
                    new SchemaException("FIELD_NOT_FOUND",
                            new Object[] { pClass.toString(), _fieldName,
                                    pModel.getDatastoreInfo().toString() }));
        } // if

        // Only an inherited datastore field is accepted; a field declared on pClass itself is
        // rejected.
        if (!pField.isInherited())
        {
            throw PackageHelper.logException(LOGNAME , "apply",
                    new SchemaException("FIELD_NOT_INHERITED",
                            new Object[] { pField.toString(),
                                    pClass.toString(),
                                    pModel.getDatastoreInfo().toString() }));
        } // if

        // Takes the first superclass, in getSuperClasses order, that has a field with the same
        // qualified name. The loop stops at the first match, so later superclasses holding the
        // field are ignored.
        final DatastoreSchemaClass[] superclasses = pClass.getSuperClasses();
        DatastoreSchemaClass pSuperClass = null;
        for (int i = 0; (i < superclasses.length) &&
                (pSuperClass == null); i++)
        {
            if (superclasses[i].getField(pField.getQualifiedName())
                    != null)
            {
                pSuperClass = superclasses[i];
            } // if
        } // for

        if (pSuperClass == null)
        {
            throw PackageHelper.logException(LOGNAME, "apply",
                    new SchemaException("INHERITED_FIELD_NOT_FOUND",
                            new Object[] { pField.toString(),
                                    pClass.toString(),
                                    pModel.getDatastoreInfo().toString() }));
        } // if

        // pSuperClass is non-null here, since a failed search threw above.
        _editor.updateFieldAttrId(pClass, pSuperClass, pField);

        if (LOGGING)
        {
            LOGGER.exiting(LOGNAME, "apply");
        } // if
    }

    /**
     * <p>
     * The hashcode for this instance.
     * </p>
     *
     * @return  See above.
     */
    public int hashCode()
    {
        // Uses the same two fields as equals, so two edits that differ only in declaring class are
        // equal and hash alike.
        return _className.hashCode() ^ _fieldName.hashCode();
    }

    /**
     * <p>
     * Compares another object with this instance to see if they are
     * logically equal.
     * </p>
     *
     * @param   that    The object to compare with this instance.
     *
     * @return  <code>true</code> if this object is the same as the object
     *          argument; <code>false</code> otherwise.
     */
    public boolean equals(final Object that)
    {
        if (this == that)
        {
            return true;
        } // if

        if (that instanceof UpdateAttrIdFieldEdit)
        {
            final UpdateAttrIdFieldEdit another =
                (UpdateAttrIdFieldEdit) that;

            return (_className.equals(another._className) &&
                _fieldName.equals(another._fieldName));
        } // if

        return false;
    }

    /**
     * Same ordering value as the aux info and init value field edits. Class aux info uses 15 and
     * domain 16.
     */
    protected int getOrdering()
    {
        return 17;
    }

} // UpdateAttrIdFieldEdit
