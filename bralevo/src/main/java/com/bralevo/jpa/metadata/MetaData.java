package com.bralevo.jpa.metadata;

import java.util.List;

public interface MetaData {
    ClassMetaData getClassFromInstance(Object instance);

    /**
     * Looks up by entity name, which may differ from the Java class name.
     */
    ClassMetaData getClassByEntityName(String entityName);

    /**
     * Retrieves {@link ClassMetaData} by a fully qualified class name.
     */
    ClassMetaData getClassByQualifiedName(String qualifiedName);

    /**
     * Holds the same classes as the unsorted list. Ordering is left to the implementation.
     */
    List<? extends ClassMetaData> getAllClassesSorted();

    List<? extends ClassMetaData> getAllClassesUnsorted();

    /**
     * Retrieves {@link ClassMetaData} by a fully qualified class name. Will create the {@link ClassMetaData} if there is not an
     * existing mapping.
     */
    ClassMetaData resolveClassByQualifiedName(String className) throws ClassNotFoundException;

    /**
     * Like resolveClassByQualifiedName, but starts from an already loaded class.
     */
    ClassMetaData resolve(Class<?> clazz);

}
