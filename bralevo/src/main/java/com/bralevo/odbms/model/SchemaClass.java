/*
 * Declares the accessors a schema class exposes: name, default value, lengths, auxiliary data,
 * primitive flag, indexes and superclasses.
 */
package com.bralevo.odbms.model;

import java.util.Collection;

public interface SchemaClass {

    String getName();
    
    byte[] getDefaultValue();

    int getStorageLength();
    
    int getMemoryLength();

    String getAuxiliaryInfo();
    
    long getAuxiliaryObject();

    boolean isPrimitive();

    Collection<SchemaIndex> getClassIndexes();

    SchemaClass[] getSuperClasses();

}
