package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaClass;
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
public final class UpdateAuxInfoUserSchemaClassEdit extends
        AbstractUserSchemaEdit
{
    /**
     * <p>
     * The auxiliary information which should be set.
     * </p>
     */
    private final String _auxInfo;

    /**
     * <p>
     * Creates a new <code>UpdateAuxInfoUserSchemaClassEdit</code> instance.
     * </p>
     *
     * @param   className       The fully-qualified class name of the class
     *                          whose schema representation needs to be updated.
     * @param   auxInfo   The new auxiliary information which will be set.
     */
    public UpdateAuxInfoUserSchemaClassEdit(final String className,
                                            final String auxInfo)
    {
        // There is no properties constructor for this edit; it is built only from these arguments.
        _className = className;
        _auxInfo = auxInfo;
    }

    /**
     * <p>
     * Returns the type of <code>edit</code>.
     * </p>
     *
     * @return  Always returns <code>update-class-aux-info</code>
     */
    public String getType()
    {
        // Same type string as UpdateAuxInfoClassEdit, so the two cannot be told apart by getType.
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
     * class with the same name as the class specified. Its auxiliary
     * information is then copied to the associated {@link UserSchemaClass}
     * representation.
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
        // The value copied into the user class comes from the datastore class, not from _auxInfo.
        // _auxInfo only affects getProperties and equals. Both models are looked up by the same
        // class name.
        final DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
        final UserSchemaClass uClass = uModel.getSchemaClass(_className);
        uClass.setAuxiliaryInfo(pClass.getAuxiliaryInfo());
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
        // Hashes only the class name; equals additionally compares auxInfo with null counted as
        // equal to null.
        return _className.hashCode();
    }

    /**
     * <p>
     * Compares another object with this instance to see if they are logically
     * equal.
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

        if (that instanceof UpdateAuxInfoUserSchemaClassEdit)
        {
            final UpdateAuxInfoUserSchemaClassEdit another =
                (UpdateAuxInfoUserSchemaClassEdit) that;

            return (_className.equals(another._className) &&
                ((_auxInfo == null && another._auxInfo == null) ||
                (_auxInfo != null && _auxInfo.equals(another._auxInfo))));
        } // if

        return false;
    }

    /**
     * Same ordering as UpdateAuxInfoClassEdit.
     */
    protected int getOrdering()
    {
        return 15;
    }

} // UpdateAuxInfoUserSchemaClassEdit
