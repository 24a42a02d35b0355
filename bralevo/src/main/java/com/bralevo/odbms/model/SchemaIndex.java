/*
 * Declares the accessors of an index: its name, type, indexed class, indexed fields and qualified
 * field names.
 */
package com.bralevo.odbms.model;

import java.util.List;

public interface SchemaIndex {

    String getIndexName();
    
    SchemaIndexType getIndexType();

    SchemaClass getIndexedSchemaClass();

    List<SchemaField> getIndexedSchemaFields();

    String[] getQualifiedFieldNames();

}
