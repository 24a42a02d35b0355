package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.SystemSchemaClass;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * This class represents an <code>edit</code> which updates the domain
 * of a specified datastore field.
 *
 * @see com.bralevo.odbms.model.DatastoreSchemaField#getDomain
 * @see com.bralevo.odbms.model.schema.SchemaEdit
 * @see com.bralevo.odbms.model.schema.Evolver
 */
public final class UpdateDomainFieldEdit extends
        AbstractSchemaEdit
{
    /**
     * The string used for logging.
     */
    private final static String LOGNAME =
        UpdateDomainFieldEdit.class.getName();

    /**
     * The name of the field whose schema representation needs to be updated.
     */
    private final String _fieldName;

    /**
     * The fully-qualified class name of the domain which should be set.
     */
    private final String _domainName;

    /**
     * Creates a new <code>UpdateDomainFieldEdit</code> instance.
     *
     * @param   className   The fully-qualified class name of the class
     *                      declaring the field whose schema representation
     *                      needs to be updated.
     * @param   field       The field name whose schema representation
     *                      needs to be updated.
     * @param   domainName  The fully-qualified class name of the domain class.
     */
    public UpdateDomainFieldEdit(final String className, final String field,
                                 final String domainName)
    {
        _className      = className;
        _fieldName      = field;
        _domainName     = domainName;
    }

    /**
     * The "domain" key is optional, and without it apply sets the null domain.
     */
    public UpdateDomainFieldEdit(final Properties properties)
    {
        _className  = properties.getProperty("class");
        _fieldName  = properties.getProperty("field");
        _domainName = properties.getProperty("domain");

        // Only class and field are required.
        if (_className == null || _fieldName == null)
        {
            throw PackageHelper.logException(LOGNAME, "UpdateDomainFieldEdit",
                new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                    new Object[] {getType()}));
        } // if
    }

    /**
     * Returns the type of <code>edit</code>.
     *
     * @return Always returns <code>update-field-domain</code>
     */
    public String getType()
    {
        return "update-field-domain";
    }

    /**
     * Return the {@link java.util.Properties} instance containing the
     * properties defining this instance.
     *
     * @return  See above.
     */
    public Properties getProperties()
    {
        final Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("field", _fieldName);

        // A null domain is left out, and reads back as a null domain.
        if (_domainName != null)
        {
            properties.put("domain", _domainName);
        } // if

        return properties;
    }

    /**
     * <p>
     * The <code>apply</code> method will find the {@link
     * com.bralevo.odbms.model.DatastoreSchemaClass} instance representing the
     * class with the same name as the class specified. It will then do a
     * search within that class for a field with the specified name. If a
     * single field is found, and the new domain represents a valid domain,
     * then the schema representation of that field will be updated with the
     * new domain specified. If not, an exception will be thrown.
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
        DatastoreSchemaClass pDomain = null;

        // A missing domain name and the name of SystemSchemaClass.NULL_DOMAIN both map to the
        // NULL_DOMAIN sentinel. Only other names are looked up in the datastore model.
        if (_domainName != null &&
            !(SystemSchemaClass.NULL_DOMAIN.getName().equals(_domainName)))
        {
            pDomain = getSchemaClass(pModel, _domainName);
        }
        else
        {
            pDomain = SystemSchemaClass.NULL_DOMAIN;
        } // if

        // Can only be null after a lookup by name, since the sentinel branch always sets a value.
        if (pDomain == null)
        {
            throw PackageHelper.logException(LOGNAME, "apply",
                new SchemaException("CLASS_NOT_FOUND",
                new Object[] {_domainName, pModel.getDatastoreInfo().toString()}));
        } // if

        // Both the field's current domain and the new one must be non-primitive. A primitive field
        // cannot change domain this way, nor can any field be given a primitive domain.
        if (pField.getDomain().isPrimitive() || pDomain.isPrimitive())
        {
            throw PackageHelper.logException(LOGNAME, "apply",
                new SchemaException("FIELD_DOMAIN_IS_PRIMITIVE",
                    new Object[] {_fieldName, _className,
                        pModel.getDatastoreInfo().toString()}));
        } // if

        _editor.updateDomain(pClass, pField, pDomain);
    }

    /**
     * The hashcode for this instance.
     *
     * @return  See above.
     */
    public int hashCode()
    {
        // A null domain contributes 0 to the hash, matching equals, which treats two null domains
        // as equal.
        return _className.hashCode() ^ _fieldName.hashCode() ^
            ((_domainName != null) ? _domainName.hashCode() : 0);
    }

    /**
     * Compares another object with this instance to see if they are logically
     * equal.
     *
     * @param   that    The object to compare with this instance.
     * @return  <code>true</code> if this object is the same as the object
     *          argument; <code>false</code> otherwise.
     */
    public boolean equals(final Object that)
    {
        if (this == that)
        {
            return true;
        } // if

        if (that instanceof UpdateDomainFieldEdit)
        {
            final UpdateDomainFieldEdit another = (UpdateDomainFieldEdit) that;

            return (_className.equals(another._className) &&
                _fieldName.equals(another._fieldName) &&
                ((_domainName == null && another._domainName == null) ||
                (_domainName != null && _domainName.equals(another._domainName))));
        } // if

        return false;
    }

    /**
     * Falls between class aux info (15) and the field-level updates (17).
     */
    protected int getOrdering()
    {
        return 16;
    }

} // UpdateDomainFieldEdit
