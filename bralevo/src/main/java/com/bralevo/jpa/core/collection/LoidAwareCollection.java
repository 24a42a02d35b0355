package com.bralevo.jpa.core.collection;

/**
 * A collection that can supply the LOIDs of its elements
 */
public interface LoidAwareCollection {
    /**
     * CollectionConverter.convert returns this array as is, instead of reading each element.
     */
    long[] getLoids();
}
