package com.bralevo.jpa.metadata;

/**
 * Lets an instance report its own metadata. MetaDataImpl.getClassFromInstance checks this before
 * any name lookup.
 */
public interface HasClassMetaData {
    ClassMetaData getClassMetaData();
}
