package com.bralevo.odbms.model;

/**
 * A difference between the user schema and the datastore schema.
 */
public interface SchemaMismatch {

    int getCode();

    /**
     * True once a schema edit or rule has taken care of this mismatch.
     */
    boolean isCompensated();

    void setCompensated(boolean isCompensated);
}
