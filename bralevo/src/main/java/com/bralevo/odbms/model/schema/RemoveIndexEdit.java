package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaIndex;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.SchemaIndexType;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Remove an index from a class field or an index on two or more fields of a class.
 * <p/>
 * XML Example: <pre>
 * &lt;remove-index
 * class="com.xyz.Employee"
 * fields="firstName,lastNama"
 * index="COMPOSITE"
 * /&gt;
 * </pre>
 *
 * @see PackageHelper
 */
public final class RemoveIndexEdit extends AbstractUpdateIndexEdit {

    /**
     * getLogName returns this name, and apply uses it when logging exceptions.
     */
    private static final String LOGNAME = RemoveIndexEdit.class.getName();

    /**
     * Create an edit to remove an index from a class.
     *
     * @param indexName
     * @param className
     * @param fieldNames
     * @param type
     */
    public RemoveIndexEdit(String indexName, String className, String[] fieldNames, SchemaIndexType type) {
        this(indexName, className, fieldNames, type, null);
    }

    /**
     * Create an edit to remove an index from a class.
     *
     * @param indexName
     * @param className
     * @param fieldNames
     * @param type
     * @param updateReason
     */
    public RemoveIndexEdit(String indexName, String className, String[] fieldNames, SchemaIndexType type, UpdateReason updateReason) {
        super(indexName, className, fieldNames, type, updateReason);
    }

    /**
     * Create an edit to remove an index from a class using the
     * value of properties returned from {@link #getProperties()} .
     * You must use this constructor to create edits from XML.
     *
     * @throws SchemaException
     * @see PackageHelper
     */
    public RemoveIndexEdit(Properties properties) {
        super(properties);
    }

    /**
     * Return the type identifier for this edit that matches the
     * identifier in the mapping file.
     */
    @Override
    public String getType() {
        return "remove-index";
    }

    @Override
    protected int getOrdering() {
        // Lowest getOrdering value among the edits in this package shown here.
        return 1;
    }

    @Override
    public String getLogName() {
        return LOGNAME;
    }

    /**
     * Apply this edit to schema the specified model.  The model is
     * changed, and the corresponding datastore changes are made.
     * <p/>
     * Modelled index must exists.
     *
     * @param userModel
     * @param datastoreModel
     * @throws SchemaException if index does not exists or field not found
     */
    @Override
    public void apply(UserSchemaModel userModel, DatastoreSchemaModel datastoreModel) {
        // The index comes either from an explicit name or, for a single field, from that field and
        // _type.
        DatastoreSchemaClass pClass = getSchemaClass(datastoreModel, _className);
        if (pClass == null) {
            throw PackageHelper.logException(getLogName(), "apply", new SchemaException("CLASS_NOT_FOUND", new Object[]{_className, datastoreModel.getDatastoreInfo().toString()}));
        }
        // When a name is given, the index is looked up by name alone and _type appears only in the
        // error. Without a name, only a one-field edit can be resolved; two or more fields give
        // MISSING_INDEX_NAME.
        DatastoreSchemaIndex pIndex = null;
        // Either index name is defined
        if (_indexName != null) {
            pIndex = pClass.getIndex(_indexName);
            if (pIndex == null) {
                throw PackageHelper.logException(getLogName(), "apply", new SchemaException("INDEX_NOT_FOUND", new Object[]{_indexName, pClass.toString(), _type, datastoreModel.getDatastoreInfo().toString()}));
            }
        } else {
            // Or it is an automatically generated index name for a non composite index
            if (_fieldNames.length > 1) {
                // or reject it
                throw PackageHelper.logException(getLogName(), "apply", new SchemaException("MISSING_INDEX_NAME", new Object[]{_type, pClass.toString(), datastoreModel.getDatastoreInfo().toString()}));
            } else {
                // which matches its fields and index type
                pIndex = pClass.getIndex(pClass.getField(_fieldNames[0]), _type);
                // The single field is matched together with _type, so an index of another type on
                // the same field is not picked up.
                if (pIndex == null) {
                    throw PackageHelper.logException(getLogName(), "apply", new SchemaException("INDEX_NOT_FOUND", new Object[]{_fieldNames[0], pClass.toString(), _type, datastoreModel.getDatastoreInfo().toString()}));
                }
            }
        }
        // Reached only with a non-null index, because every failed lookup above throws first.
        _editor.dropIndex(pIndex);
    }
}
