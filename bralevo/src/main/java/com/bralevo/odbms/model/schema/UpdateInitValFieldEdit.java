package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Arrays;
import java.util.Properties;

/**
 * <p>
 * This class represents an <code>edit</code> which updates the initial value
 * of a field.
 * </p>
 *
 * @see com.bralevo.odbms.model.DatastoreSchemaField#getInitVal
 * @see com.bralevo.odbms.model.schema.SchemaEdit
 * @see com.bralevo.odbms.model.schema.Evolver
 */
public final class UpdateInitValFieldEdit extends AbstractSchemaEdit
{
    /**
     * The string used for logging.
     */
    private final static String LOGNAME =
            UpdateInitValFieldEdit.class.getName();

    /**
     * The name of the field whose schema representation needs to be updated.
     */
    private final String _fieldName;

    /**
     * <p>
     * The new initial value.
     * </p>
     */
    private final byte[] _initVal;

    /**
     * <p>
     * Creates a new <code>UpdateInitValFieldEdit</code> instance.
     * </p>
     *
     * @param   className   The fully-qualified class name of the class
     *                      declaring the field whose schema representation
     *                      needs to be updated.
     * @param   field       The field name whose schema representation
     *                      needs to be updated.
     * @param   initVal     The new initial value which will be set.
     */
    public UpdateInitValFieldEdit(final String className, final String field,
                                  final byte[] initVal)
    {
        _className = className;
        _fieldName = field;
        // The array is kept by reference. Changing it afterwards changes what this edit applies
        // and how it compares in equals.
        _initVal = initVal;
    }

    /**
     * "init-val" is optional and passed through toBytes; only class and field are required.
     */
    public UpdateInitValFieldEdit(final Properties properties)
    {
        _className = properties.getProperty("class");
        _fieldName = properties.getProperty("field");
        _initVal = toBytes(properties.getProperty("init-val"));

        if (_className == null || _fieldName == null)
        {
            throw PackageHelper.logException(LOGNAME,
                    "UpdateAuxiliaryInfoFieldEdit",
                    new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                          new Object[]{getType()}));
        } // if
    }

    /**
     * <p>
     * Returns the type of <code>edit</code>.
     * </p>
     *
     * @return  Always returns <code>update-field-init-val</code>
     */
    public String getType()
    {
        return "update-field-init-val";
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
        // Unlike the other edits, the init value is written unconditionally, converted by
        // toString.
        properties.put("init-val",toString(_initVal));

        return properties;
    }

    /**
     * <p>
     * The <code>apply</code> method will find the {@link
     * com.bralevo.odbms.model.DatastoreSchemaClass} instance representing the
     * class with the same name as the class specified. It will then do a
     * search within that class for a field with the specified name. If a
     * single field is found, the schema representation of that field will be
     * updated with the new initial value specified. If not, an exception will
     * be thrown.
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

        // Inherited fields are rejected, so the edit must target the class that declares the
        // field.
        if (pField.isInherited())
        {
            throw PackageHelper.logException(LOGNAME, "apply",
                    new SchemaException("EVOLVING_INHERITED_FIELD",
                            new Object[]{pField.toString(), pClass.toString(),
                                  pModel.getDatastoreInfo().toString()}));
        } // if

        _editor.updateFieldInitVal(pClass, pField, _initVal);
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
        // Sum of the two name hashes, where int overflow simply wraps. The init value is left out
        // even though equals compares it, which still keeps equal edits hashing alike.
        return _className.hashCode() + _fieldName.hashCode();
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

        if (that instanceof UpdateInitValFieldEdit)
        {
            final UpdateInitValFieldEdit another = (UpdateInitValFieldEdit) that;

            // Arrays.equals compares contents, and counts two null arrays as equal.
            return (_className.equals(another._className) &&
                    _fieldName.equals(another._fieldName) &&
                    Arrays.equals(_initVal, another._initVal));
        } // if

        return false;
    }

    protected int getOrdering()
    {
        return 17;
    }

} // UpdateInitValFieldEdit
