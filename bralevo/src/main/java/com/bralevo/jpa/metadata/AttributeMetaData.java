/*
 * Query-only view of one persistent attribute's metadata: declaring class, id and version roles,
 * access type and its source, cascade bits, declared, key and value types, schema fields, fetch,
 * lob and enum settings, and the relationship mapping. The nested Category enum classifies the
 * attribute's shape with four boolean flags fixed per constant.
 */
package com.bralevo.jpa.metadata;

import com.bralevo.odbms.model.UserSchemaField;

import java.lang.reflect.Type;
import java.util.Set;

import javax.persistence.AccessType;
import javax.persistence.EnumType;

public interface AttributeMetaData {
    int compareTo(AttributeMetaData a2);

    ClassMetaData getDeclaringClass();
 
    boolean isId();
 
    boolean isVersion();
 
    AccessType getAccessType();
 
    boolean isField();
 
    boolean isProperty();
 
    boolean isInferredAccessType(AccessType at);
 
    int getCascadeBitmap();

 
    boolean isCascade(int cascadeBit);
 
    String getName();
 
    Type getType();
 
    Type getValueOrKeyType();
 
    Type getValueType();
 
    UserSchemaField getUserSchemaField();
 
    UserSchemaField getUserSchemaField2();
 
    Category getCategory();
 
    boolean isReference();
 
    boolean isCollection();
 
    boolean isDate();
 
    boolean isDate2();
 
    int getAbsAttributeNo();
 
    boolean isEagerFetch();
 
    boolean isLob();
 
    EnumType getValueEnumType();

    EnumType getKeyEnumType();

    boolean equalsById();
 
    AttributeMapping getMapping();
    
    String getFullyQualifiedName();
    
    Set<String> getJpaAnnotations();

    AccessTypeSource getAccessTypeSource();
 
    String friendlyName();
 
    String getOriginalName();

    boolean isOptimizedInterception();
 
    boolean isArray();
 
    boolean isObject();
 
    boolean isLong();
 
    boolean isInteger();

    boolean isTransient();

    String getTypeDescriptor();

 
    /**
     * Flags per constant, in order: single-valued, collection, map, reference. Every map constant
     * also sets isCollection, and only PRIMITIVE and SINGLE_REFERENCE are single-valued.
     */
    public static enum Category {
        PRIMITIVE(true, false, false, false),                   // A primitive value
        SINGLE_REFERENCE(true, false, false, true),             // A single reference
        /**
         * Arrays are classed as collections: isCollection is true and isMap is false.
         */
        ARRAY_PRIMITIVES(false, true, false, false),            // arrays
        ARRAY_REFERENCES(false, true, false, true),
        COLLECTION_PRIMITIVES(false, true, false, false),       // collections
        COLLECTION_REFERENCES(false, true, false, true),
        MAP_PRIMITIVE_PRIMITIVE(false, true, true, false),      // maps
        MAP_PRIMITIVE_REFERENCE(false, true, true, true),
        /**
         * isReference is true when either the key side or the value side holds references. Among
         * the maps, only MAP_PRIMITIVE_PRIMITIVE leaves it false.
         */
        MAP_REFERENCE_PRIMITIVE(false, true, true, true),
        MAP_REFERENCE_REFERENCE(false, true, true, true),;

        public final boolean isSingleValued;
        public final boolean isCollection;
        public final boolean isMap;
        public final boolean isReference;

        Category(boolean isSingleValued, boolean isCollection, boolean isMap, boolean isReference) {
            this.isSingleValued = isSingleValued;
            this.isCollection = isCollection;
            this.isMap = isMap;
            this.isReference = isReference;
        }
    };

}
