package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Edit to add a surrogate field to the user schema.  Note - this differs from
 * the AddFieldEdit in that there is no corresponding edit to make the change
 * to the datastore schema.
 * 
 */
public final class AddSurrogateUserFieldEdit extends AbstractUserSchemaEdit {

    /**
     * Datastore class the field is looked up on; it can differ from _className, the user class
     * that receives the field.
     */
    private final String declaringClass;
    private final String fieldName;

    /**
     * Create the edit from the class, declaring class and field names.
     */
    public AddSurrogateUserFieldEdit(String className, String declaringClass, String fieldName) {
        _className = className;
        this.declaringClass = declaringClass;
        this.fieldName = fieldName;
    }

    @Override
    public String getType() {
        return "add-field";
    }

    @Override
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        // declaringClass is not written to the properties.
        properties.put("field", fieldName);
        return properties;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        // The datastore field is resolved on the declaring class, while the surrogate goes to the
        // user class named by _className.
        DatastoreSchemaClass pClass = getSchemaClass(pModel, declaringClass);
        DatastoreSchemaField pField = getSchemaField(pModel, pClass, fieldName);
        UserSchemaClass clazz = uModel.getSchemaClass(_className);
        addSurrogateField(clazz, pField);
    }

    public static void addSurrogateField(UserSchemaClass clazz, DatastoreSchemaField pField) {
        // A field with the same qualified name already present makes this a no-op, so callers such
        // as copyFields can repeat it for the same field.
        if (clazz.getField(pField.getQualifiedName()) != null) {
            return;
        }

        // Derive the null value treatment flags from the datastore field's
        // synthetic fields
        int nullValueTreatment = pField.getNullValueTreatment();
        // Bit flags, e.g. a treatment of 4 on a field with both synthetic fields becomes 4 | 1 | 2
        // = 7, then 7 & ~4 = 3.
        if (pField.hasNullSyntheticField()) {
            nullValueTreatment |= 1;
        }
        if (pField.hasNullElementsSyntheticField()) {
            nullValueTreatment |= 2;
        }
        if (pField.hasNullSyntheticField()) {
            nullValueTreatment &= ~4;
        }
        clazz.newField(pField.getName(), pField.getDomain(),
                pField.getCardinality(), nullValueTreatment, null,
                pField.getAuxiliaryInfo(), true);

    }

    /**
     * Get the hash code.
     */
    @Override
    public int hashCode() {
        // Leaves out declaringClass; equal edits still hash alike because equals compares it too.
        return _className.hashCode() + fieldName.hashCode();
    }

    /**
     * Compare for equality.
     */
    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that instanceof AddSurrogateUserFieldEdit) {
            AddSurrogateUserFieldEdit another = ((AddSurrogateUserFieldEdit) that);
            return (this._className.equals(another._className)
                    && this.declaringClass.equals(another.declaringClass)
                    && this.fieldName.equals(another.fieldName));
        }
        return false;
    }

    @Override
    protected int getOrdering() {
        return 10;
    }

}
