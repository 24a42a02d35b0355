/*
 * Changes only the user model, giving a user class a superclass that exists as a top-level class
 * in the datastore model. apply does nothing for a datastore superclass that is not top-level.
 * Otherwise it reuses the user superclass of that name or creates one, copying aux info and
 * declared fields from the datastore class when it creates it. It then links the superclass, marks
 * it virtual for the datastore, and copies each of its declared fields that the subclass lacks
 * into the subclass.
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
 * Edit to add a surrogate superclass to a class within the user model
 * 
 * There is no corresponding schema edit
 *
 */
public final class AddSurrogateSuperclassEdit extends AbstractUserSchemaEdit {

    /**
     * Looked up in both models; it must name a class in the datastore model.
     */
    private final String superclassName;

    /**
     * Create the edit from the class and superclass names.
     */
    public AddSurrogateSuperclassEdit(String className, String superclassName) {
        _className = className;
        this.superclassName = superclassName;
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
                    superclassName);
        return properties;
    }

    public String getSuperclassName() {
        return superclassName;
    }

    @Override
    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        UserSchemaClass usc = uModel.getSchemaClass(_className);
        DatastoreSchemaClass dsSuperclass = getSchemaClass(pModel, superclassName);
        if (dsSuperclass.isToplevelSuperclass() == false) {
            // Only top-level superclasses are handled by this edit
            return;
        }
        UserSchemaClass superclass = uModel.getSchemaClass(superclassName);
        // When the user model has no class of this name, one is created from usc and filled from
        // the datastore class; an existing class is reused unchanged.
        if (superclass == null) {
            superclass = usc.createInstance(superclassName, uModel);
            superclass.setAuxiliaryInfo(dsSuperclass.getAuxiliaryInfo());
            copyFields(dsSuperclass, superclass);
        }
        usc.addSuperclass(superclass);
        superclass.markAsVirtual(pModel.getDatastoreInfo());
        // Fields the subclass already has under the same qualified name are skipped, so applying
        // the edit twice does not duplicate them.
        pushdownFieldsToSubclasses(superclass, usc);
    }

    private void copyFields(DatastoreSchemaClass dsc, UserSchemaClass usc) {
        for (DatastoreSchemaField field : dsc.getDeclaredFields()) {
            // Reuses the surrogate field helper, which returns early for any field the user class
            // already has by qualified name.
            AddSurrogateUserFieldEdit.addSurrogateField(usc, field);
        }
    }

    private void pushdownFieldsToSubclasses(UserSchemaClass superclass, UserSchemaClass usc) {
        for (UserSchemaField field : superclass.getDeclaredFields()) {
            if (usc.getField(field.getQualifiedName()) == null) {
                UserSchemaClass.addFieldToClass(field, usc);
            }
        }
    }

    /**
     * Get the hash code.
     */
    @Override
    public int hashCode() {
        // Sum of the two name hashes, matching the two names that equals compares.
        return _className.hashCode() + superclassName.hashCode();
    }

    /**
     * Compare for equality.
     */
    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that instanceof AddSurrogateSuperclassEdit) {
            AddSurrogateSuperclassEdit another = (AddSurrogateSuperclassEdit)that;
            return _className.equals(another._className) && superclassName.equals(another.superclassName);
        }
        return false;
    }

    @Override
    protected int getOrdering() {
        // Returns 8, the same value as AddSuperClassEdit.
        return 8;
    }

}
