package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * <p>
 * This class represents an <code>edit</code> which updates the auxiliary
 * information in the mapping of a class.
 * </p>
 *
 * @see com.bralevo.odbms.model.DatastoreSchemaClass#getAuxiliaryInfo
 * @see com.bralevo.odbms.model.schema.SchemaEdit
 * @see com.bralevo.odbms.model.schema.Evolver
 */
public final class UpdateAuxInfoClassEdit extends AbstractSchemaEdit
{
    /**
     * <p>
     * The string used for logging.
     * </p>
     */
    private final static String LOGNAME =
        UpdateAuxInfoClassEdit.class.getName();

    /**
     * <p>
     * The auxiliary information which should be set.
     * </p>
     */
    private final String _auxInfo;

    /**
     * <p>
     * Creates a new <code>UpdateAuxInfoClassEdit</code> instance.
     * </p>
     *
     * @param   className       The fully-qualified class name of the class
     *                          whose schema representation needs to be updated.
     * @param   auxInfo   The new auxiliary information which will be set.
     */
    public UpdateAuxInfoClassEdit(final String className,
                                  final String auxInfo)
    {
        // auxInfo may be null here, and getProperties then leaves out the aux-info key.
        _className = className;
        _auxInfo = auxInfo;
    }

    /**
     * "class" is required and a missing one raises
     * INVALID_SCHEMA_EDIT_PROPERTIES; a missing "aux-info" means null.
     */
    public UpdateAuxInfoClassEdit(final Properties properties)
    {
        _className = properties.getProperty("class");
        _auxInfo = properties.getProperty("aux-info");

        if (_className == null)
        {
            throw PackageHelper.logException(LOGNAME,
                "UpdateAuxiliaryInfoClassEdit",
                new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                new Object[] { getType() }));
        } // if
    }

    /**
     * <p>
     * Returns the type of <code>edit</code>.
     * </p>
     *
     * @return Always returns <code>update-class-aux-info</code>
     */
    public String getType()
    {
        return "update-class-aux-info";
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

        // Properties rejects null values, so a null aux info is omitted rather than stored.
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
     * class with the same name as the class specified. This will then be
     * updated with the new auxiliary information specified.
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

        // auxInfo is passed on as given, null included.
        _editor.updateClassAuxInfo(pClass, _auxInfo);
    }

    /**
     * <p>
     * The hashcode for this instance.
     * </p>
     *
     * @return  See above.
     */
    public int hashCode() {
        // Hashes only the class name. equals also compares auxInfo, so equal edits still hash
        // alike.
        return _className.hashCode();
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

        if (that instanceof UpdateAuxInfoClassEdit)
        {
            final UpdateAuxInfoClassEdit another =
                (UpdateAuxInfoClassEdit) that;

            // Null-safe comparison of auxInfo, in which two null values count as equal.
            return (_className.equals(another._className) &&
                ((_auxInfo == null &&
                another._auxInfo == null) ||
                (_auxInfo != null &&
                _auxInfo.equals(another._auxInfo))));
        } // if

        return false;
    }

    protected int getOrdering()
    {
        // Same ordering as UpdateAuxInfoUserSchemaClassEdit.
        return 15;
    }

} // UpdateAuxInfoClassEdit
