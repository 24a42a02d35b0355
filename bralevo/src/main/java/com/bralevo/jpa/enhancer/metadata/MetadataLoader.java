/*
 * Declares how class metadata is looked up by class name, with resolve variants that may also take
 * a resource loader and the class bytes.
 */
package com.bralevo.jpa.enhancer.metadata;

import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.util.ResourceLoader;

public interface MetadataLoader {
    ClassMetaDataImpl getClassMetaData(String className);

    ClassMetaDataImpl resolveClassMetaData(ResourceLoader classLoader, String className, byte[] classBytes);

    ClassMetaDataImpl resolveClassMetaData(ResourceLoader classLoader, String className);

    ClassMetaDataImpl resolveClassMetaData(String className);
}
