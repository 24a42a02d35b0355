/*
 * Builds an index description over a user class by storing its name, indexed class, type and apply
 * mode in inherited fields, with the indexed fields passed through setFields.
 */
package com.bralevo.odbms.model;

/**
 * SchemaIndex class for user class metadata.
 */
public class UserSchemaIndex extends AbstractSchemaIndex {
    protected UserSchemaIndex(String indexName, UserSchemaClass schemaClass, UserSchemaField[] schemaFields, SchemaIndexType type, IndexApplyMode indexApplyMode) {
        this.indexName = indexName;
        this.indexedClass = schemaClass;
        this.indexType = type;
        setFields(schemaFields);
        this.indexApplyMode = indexApplyMode;
    }
}
