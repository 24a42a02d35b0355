package com.bralevo.jpa.metadata.reader.api;

import com.bralevo.jpa.metadata.AccessTypeSource;
import com.bralevo.jpa.metadata.AttributeMapping;
import com.bralevo.jpa.metadata.EnumMappingType;
import com.bralevo.jpa.metadata.MethodDescriptor;

import javax.persistence.AccessType;
import javax.persistence.EnumType;

import org.objectweb.asm.Type;

/**
 * No-op AttributeMetadataVisitor in which every callback has an empty body, so a subclass
 * overrides only the events it cares about. It holds no state, so one instance can be reused for
 * any number of attributes. Each new interface method needs an empty body here, because this class
 * is not abstract and would otherwise stop compiling.
 */
public class AttributeMetadataVisitorAdapter implements AttributeMetadataVisitor {

    @Override
    public void mapping(AttributeMapping am) {
    }

    @Override
    public void id() {
    }

    @Override
    public void version() {
    }

    @Override
    public void keyEnumType(EnumType keyEnumType) {
    }

    @Override
    public void valueEnumType(EnumType valueEnumType) {
    }

    @Override
    public void annotation(String desc) {
    }

    @Override
    public void setter(MethodDescriptor setter) {
    }

    @Override
    public void getter(MethodDescriptor getter) {
    }

    @Override
    public void asmType(Type type, boolean ifc) {
    }

    @Override
    public void typeDescriptor(String typeDescriptor) {
    }

    @Override
    public void accessType(AccessType accessType, AccessTypeSource source) {
    }

    @Override
    public void enumMappingType(EnumMappingType mappingType) {
    }

    @Override
    public void markAsTransient() {
    }

    @Override
    public void markAsLob() {
    }

    @Override
    public void embeddedId() {
    }

    @Override
    public void embedded() {
    }

    @Override
    public void elementCollection() {
    }
}
