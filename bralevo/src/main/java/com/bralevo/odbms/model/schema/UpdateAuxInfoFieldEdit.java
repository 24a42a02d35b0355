package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * <p>
 * This class represents an <code>edit</code> which updates the auxiliary
 * information in the mapping of a field.
 * </p>
 *
 * @see com.bralevo.odbms.model.DatastoreSchemaField#getAuxiliaryInfo
 * @see com.bralevo.odbms.model.schema.SchemaEdit
 * @see com.bralevo.odbms.model.schema.Evolver
 */
public final class UpdateAuxInfoFieldEdit extends
        AbstractSchemaEdit
{
    /**
     * The string used for logging.
     */
    private final static String LOGNAME =
        UpdateAuxInfoFieldEdit.class.getName();

    /**
     * The name of the field whose schema representation needs to be updated.
     */
    private final String _fieldName;

    /**
     * The auxiliary information which should be set.
     */
    private final String _auxInfo;

    /**
     * <p>
     * Creates a new <code>UpdateAuxInfoFieldEdit</code> instance.
     * </p>
     *
     * @param   className       The fully-qualified class name of the class
     *                          declaring the field whose schema representation
     *                          needs to be updated.
     * @param   field           The field name whose schema representation
     *                          needs to be updated.
     * @param   auxInfo         The new auxiliary information which will be
     *                          set.
     */
    public UpdateAuxInfoFieldEdit(final String className,
                                  final String field,
                                  final String auxInfo)
    {
        // className and field must be non-null, because hashCode, equals and getProperties use
        // them unchecked.
        _className = className;
        _fieldName = field;
        _auxInfo = auxInfo;
    }

    /**
     * The class and field keys are required; a missing aux-info key gives an edit with null aux
     * info.
     */
    public UpdateAuxInfoFieldEdit(final Properties properties)
    {
        _className = properties.getProperty("class");
        _fieldName = properties.getProperty("field");
        _auxInfo = properties.getProperty("aux-info");

        if (_className == null || _fieldName == null)
        {
            throw PackageHelper.logException(LOGNAME,
                "UpdateAuxiliaryInfoFieldEdit",
                new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                    new Object[] { getType() }));
        } // if
    }

    /**
     * <p>
     * Returns the type of <code>edit</code>.
     * </p>
     *
     * @return Always returns <code>update-field-aux-info</code>
     */
    public String getType()
    {
        return "update-field-aux-info";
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
        properties.put("field", _fieldName);

        if (_auxInfo != null)
        {
            properties.put("aux-info", _auxInfo);
        } // if

        return properties;
    }

    /**
     * <p>
     * The <code>apply</code> method will find the {@link
     * com.bralevo.odbms.model.DatastoreSchemaClass} instance representing the
     * class with the same name as the class specified. It will then do a
     * search within that class for a field with the specified name. If a
     * single field is found, the schema representation of that field will be
     * updated with the new auxiliary information specified. If not, an
     * exception will be thrown.
     * </p>
     *
     * @param   uModel  The {@link UserSchemaModel} instance which will be
     *                  updated.
     * @param   pModel  The {@link DatastoreSchemaModel} instance.
     */
    public void apply(final UserSchemaModel uModel,
                      final DatastoreSchemaModel pModel)
    {
        final DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
        final DatastoreSchemaField pField = getSchemaField(pModel, pClass,
            _fieldName);

        // Inherited fields are rejected, so the edit must name the class that declares the field,
        // not a subclass of it.
        if (pField.isInherited())
        {
            throw PackageHelper.logException(LOGNAME, "apply",
                new SchemaException("EVOLVING_INHERITED_FIELD",
                new Object[] { pField.toString(), pClass.toString(),
                pModel.getDatastoreInfo().toString() }));
        } // if

        // auxInfo is passed through unchanged, null included.
        _editor.updateFieldAuxInfo(pClass, pField, _auxInfo);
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
        // Leaves out auxInfo, which equals does compare. Edits for the same field with different
        // aux info share a hash but are not equal.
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
     * @return          <code>true</code> if this object is the same as the
     *                  object argument; <code>false</code> otherwise.
     */
    public boolean equals(final Object that)
    {
        if (this == that)
        {
            return true;
        } // if

        if (that instanceof UpdateAuxInfoFieldEdit)
        {
            final UpdateAuxInfoFieldEdit another =
                (UpdateAuxInfoFieldEdit) that;

            return (_className.equals(another._className) &&
                _fieldName.equals(another._fieldName) &&
                ((_auxInfo == null && another._auxInfo == null) ||
                (_auxInfo != null  && _auxInfo.equals(another._auxInfo))));
        } // if

        return false;
    }

    /**
     * Same ordering as the other field-level update edits.
     */
    protected int getOrdering()
    {
        return 17;
    }

} // UpdateAuxInfoFieldEdit
