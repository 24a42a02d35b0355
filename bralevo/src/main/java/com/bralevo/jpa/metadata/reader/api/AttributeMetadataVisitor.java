/*
 * Callback interface that receives facts about one persistent attribute: its mapping, id or
 * version role, enum types, accessors, access type, annotations, ASM type and descriptor, plus
 * markers for transient, lob, embedded id, embedded and element collection.
 * ClassMetadataVisitor.attribute hands out one instance per attribute.
 */
package com.bralevo.jpa.metadata.reader.api;

import com.bralevo.jpa.metadata.AccessTypeSource;
import com.bralevo.jpa.metadata.AttributeMapping;
import com.bralevo.jpa.metadata.EnumMappingType;
import com.bralevo.jpa.metadata.MethodDescriptor;

import javax.persistence.AccessType;
import javax.persistence.EnumType;

import org.objectweb.asm.Type;

public interface AttributeMetadataVisitor {

    public void mapping(AttributeMapping am);

    /**
     * attribute is id
     */
    public void id();

    public void version();

    public void keyEnumType(EnumType keyEnumType);

    public void valueEnumType(EnumType valueEnumType);

    public void setter(MethodDescriptor setter);

    public void getter(MethodDescriptor getter);

    public void accessType(AccessType accessType, AccessTypeSource source);

    public void annotation(String desc);

    public void asmType(Type type, boolean ifc);

    public void typeDescriptor(String typeDescriptor);

    public void enumMappingType(EnumMappingType mappingType);

    public void markAsTransient();

    public void markAsLob();

    public void embeddedId();

    public void embedded();

    public void elementCollection();
}
