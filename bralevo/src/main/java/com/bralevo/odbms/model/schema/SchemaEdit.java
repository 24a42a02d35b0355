package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * One step that brings a datastore schema in line with the user schema.
 */
public interface SchemaEdit {

    /**
     * The type identifier of the edit, one of the type names of
     * {@link SchemaEditFactory}.
     */
    String getType();

    /**
     * The properties defining this edit, keyed by the property names of
     * {@link SchemaEditFactory}.
     */
    Properties getProperties();

    /**
     * Applies the edit through the editor set with {@link #setEditor}.
     */
    void apply(UserSchemaModel userModel, DatastoreSchemaModel datastoreModel);

    void setEditor(SchemaEditor editor);

    /**
     * The name of the class the edit applies to.
     */
    String getClassName();
}
