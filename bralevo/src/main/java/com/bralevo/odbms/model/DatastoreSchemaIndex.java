package com.bralevo.odbms.model;

/**
 * An index as stored in the datastore.
 */
public interface DatastoreSchemaIndex extends SchemaIndex {

    /**
     * 0 until the datastore has assigned one.
     */
    long getLOID();
}
