package com.bralevo.jpa.metadata;

import com.bralevo.odbms.model.UserSchemaClass;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

import javax.persistence.AccessType;

/**
 * Persistence metadata for one class. The cascadeBit arguments take CascadeBitmap values.
 */
public interface ClassMetaData {
    boolean hasVersionAttribute();

    AttributeMetaData getVersionAttribute();

    AttributeMetaData getAttribute(String s);

    boolean hasIdAttribute();

    String getClassName();

    String getQualifiedName();

    AttributeMetaData getIdAttribute();

    boolean isEntity();

    boolean isMappedSuperclass();

    boolean isEmbeddable();

    AccessType getAccessType();

    AccessTypeSource getAccessTypeSource();

    boolean isDefaultCtorFound();

    String getEntityName();

    Collection<IndexMetaData> getIndexes();

    boolean hasIndexes();

    Map<String, ? extends AttributeMetaData> getAttributes();

    Map<String, ? extends AttributeMetaData> getAllAttributesMap();

    Collection<? extends AttributeMetaData> getAllAttributes();

    Collection<? extends AttributeMetaData> getAttributes_Enhancer();

    ClassMetaData getPersistentSuperClass();

    ClassMetaData resolveSuper();

    ClassMetaData resolveSuperEntity();

    boolean isAccessTypeInferred();

    boolean isAccessTypeQualified();

    Map<String,QueryDefinition> getNamedQueries();

    AttributeMetaData getOrCreateAttribute(String name);

    String getInternalName();

    boolean isTopLevel();

    AttributeMetaData getDeclaredVersionAttribute();

    String getMarshalledMetaData();

    AttributeMetaData getDeclaredAttribute(String name);

    Collection<String> getAllAttributesNames();

    Type getRuntimeClass();

    UserSchemaClass getUserSchemaClass();

    AttributeMetaData[] getDeclaredAttributes();

    ObjectFactory getFactory();

    /**
     * List of all the attributes of this class and its super classes.
     *
     * @return flat array of all attributes.
     */
    AttributeMetaData[] getAllAttributesArray();

    String getSuperClassName();

    /**
     * Get all attributes that match the cascadeBit.
     *
     * @param cascadeBit cascade type bit
     * @return attributes that have specified cascade type.
     */
    AttributeMetaData[] getCascadeAttributes(int cascadeBit);

    /**
     * All attributes that are EAGERLY fetched.
     */
    AttributeMetaData[] getEagerFetchAttributes();

    /**
     * All collection attributes.
     */
    AttributeMetaData[] getCollectionAttributes();

    /**
     * All AttributeMetaData of type map.
     */
    AttributeMetaData[] getMapAttributes();

    /**
     * All AttributeMetaData of type date.
     */
    AttributeMetaData[] getDateAttributes();

    /**
     * Whether this class defines any attribute with the specified cascade bit set.
     *
     * @param cascadeBit cascade bit
     * @return true if has any attribute with specified cascade bitmap
     */
    boolean hasCascadeAttribute(int cascadeBit);

    Collection<? extends AttributeMetaData> getAttributeValues();

    AttributeMetaData.Category[] getAllCategories();

    String[] getAllAttributeNames();

    boolean isMetadataComplete();

    boolean isTransient(String attributeName);

    /**
     * Returns a new instance of the class.
     */
    Object newInstance();

    LifecycleCallback[] getPostLoadCallbacks();

    LifecycleCallback[] getPostUpdateCallbacks();

    LifecycleCallback[] getPreUpdateCallbacks();

    LifecycleCallback[] getPostRemoveCallbacks();

    LifecycleCallback[] getPreRemoveCallbacks();

    LifecycleCallback[] getPostPersistCallbacks();

    LifecycleCallback[] getPrePersistCallbacks();
}
