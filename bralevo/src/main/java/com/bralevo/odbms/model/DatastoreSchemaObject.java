package com.bralevo.odbms.model;

/**
 * The part common to the schema objects stored in the datastore: classes and fields.
 */
public interface DatastoreSchemaObject {

    /**
     * LOID of the object holding this schema object.
     */
    long getLOID();

    int getQueryTypeCode();

    boolean isNew();

    boolean isEvolved();

    boolean isDeleted();
}
