package com.bralevo.odbms.model;

import com.bralevo.odbms.model.transcriber.Transcriber;

/**
 * Metadata of one field of a schema class, shared by user, datastore and system fields.
 */
public interface SchemaField {

    String getName();

    /**
     * [declaring class name]::[field name]
     */
    String getQualifiedName();

    SchemaClass getDomain();

    /**
     * The class holding this field, which for an inherited field is not its declaring class.
     */
    SchemaClass getSchemaClass();

    /**
     * 1 for a single value, -1 for a dynamic array, -2 for a list, n >= 0 for a fixed array.
     */
    int getCardinality();

    int getStorageLength();

    int getMemoryLength();

    byte[] getInitialValue();

    String getAuxiliaryInfo();

    long getAuxiliaryObject();

    int getNullValueTreatment();

    /**
     * Type 1 is "#null", 2 "#class", 3 "#nulls", 4 "#bytes"; null when the field has none.
     */
    SchemaField getSyntheticField(int type);

    SchemaField[] getAggregateFields();

    Transcriber getTranscriber();

    void setTranscriber(Transcriber transcriber);

    boolean isAtomic();

    boolean isAssociation();

    boolean isInherited();

    boolean isAggregation();

    boolean isSyntheticField();

    boolean isAggregateField();

    boolean isTimestampField();
}
