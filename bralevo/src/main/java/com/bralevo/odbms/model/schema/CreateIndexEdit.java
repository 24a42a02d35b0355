/*
 * Records and replays a schema edit that creates an index over one or more fields of a datastore
 * class. The index name, class, field names, index type and update reason are held by the
 * superclass. apply resolves every field name on the class first and only then asks the shared
 * editor to create the index, so a missing field fails before anything is built.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.IndexApplyMode;
import com.bralevo.odbms.model.SchemaIndexType;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Edit to create a new index on fields of a class.
 */
public class CreateIndexEdit extends AbstractUpdateIndexEdit {

    private static final String LOGNAME = CreateIndexEdit.class.getName();

    /**
     * Starts as IndexApplyMode.Default. The properties constructor does not set it, so a restored
     * edit keeps the default whatever mode the original was created with.
     */
    private IndexApplyMode applyMode = IndexApplyMode.Default;

    public CreateIndexEdit(String indexName, String className,
                           String[] fieldNames, SchemaIndexType type, UpdateReason updateReason, IndexApplyMode applyMode) {
        super(indexName, className, fieldNames, type, updateReason);
        this.applyMode = applyMode;
    }

    public CreateIndexEdit(Properties properties) {
        super(properties);
    }

    @Override
    public String getType() {
        return "create-index";
    }

    @Override
    protected int getOrdering() {
        // Returns 18, the highest value among the edits here.
        return 18;
    }

    @Override
    public String getLogName() {
        return LOGNAME;
    }

    @Override
    public void apply(UserSchemaModel userModel, DatastoreSchemaModel datastoreModel) {
        DatastoreSchemaClass pClass = getSchemaClass(datastoreModel,
                _className);

        DatastoreSchemaField[] pFields = new DatastoreSchemaField[_fieldNames.length];
        // Fields are resolved in array order, so pFields[i] matches _fieldNames[i] and the index
        // keeps the given field order. With names {a, b} where b is absent, a resolves first and
        // then FIELD_NOT_FOUND names b.
        for (int i = 0; i < _fieldNames.length; i++) {
            DatastoreSchemaField pField = pClass.getField(_fieldNames[i]);
            if (pField == null) {
                throw PackageHelper.logException(getLogName(), "apply",
                        new SchemaException("FIELD_NOT_FOUND",
                                new Object[]{_fieldNames[i], pClass.toString(),
                                             datastoreModel.getDatastoreInfo().toString()}));
            }
            pFields[i] = pField;
        }

        _editor.createIndex(_indexName, pClass, pFields,
                _type, applyMode);

    }

}
