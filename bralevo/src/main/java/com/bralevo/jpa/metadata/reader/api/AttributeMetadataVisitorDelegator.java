/*
 * Forwards every AttributeMetadataVisitor callback unchanged to a wrapped delegate. A subclass can
 * then intercept selected callbacks, add its own handling and still pass the event on. The
 * delegate is set at construction, but the field is protected and not final, so subclasses may
 * read it or replace it.
 */
package com.bralevo.jpa.metadata.reader.api;

import com.bralevo.jpa.metadata.AccessTypeSource;
import com.bralevo.jpa.metadata.AttributeMapping;
import com.bralevo.jpa.metadata.EnumMappingType;
import com.bralevo.jpa.metadata.MethodDescriptor;

import javax.persistence.AccessType;
import javax.persistence.EnumType;

import org.objectweb.asm.Type;

public class AttributeMetadataVisitorDelegator implements AttributeMetadataVisitor {

    /**
     * The delegate is not checked for null; if it is null, the first forwarded callback throws a
     * NullPointerException.
     */
    protected AttributeMetadataVisitor delegate;

    public AttributeMetadataVisitorDelegator(AttributeMetadataVisitor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void version() {
        // A subclass overriding any callback must call super or the delegate itself, otherwise the
        // wrapped visitor never sees that event.
        delegate.version();
    }

    @Override
    public void valueEnumType(EnumType valueEnumType) {
        delegate.valueEnumType(valueEnumType);
    }

    @Override
    public void typeDescriptor(String typeDescriptor) {
        delegate.typeDescriptor(typeDescriptor);
    }

    @Override
    public void setter(MethodDescriptor setter) {
        delegate.setter(setter);
    }

    @Override
    public void markAsTransient() {
        delegate.markAsTransient();
    }

    @Override
    public void markAsLob() {
        delegate.markAsLob();
    }

    @Override
    public void mapping(AttributeMapping am) {
        delegate.mapping(am);
    }

    @Override
    public void keyEnumType(EnumType keyEnumType) {
        delegate.keyEnumType(keyEnumType);
    }

    @Override
    public void id() {
        delegate.id();
    }

    @Override
    public void getter(MethodDescriptor getter) {
        delegate.getter(getter);
    }

    @Override
    public void enumMappingType(EnumMappingType mappingType) {
        delegate.enumMappingType(mappingType);
    }

    @Override
    public void asmType(Type type, boolean ifc) {
        // Both arguments, including the boolean flag, are passed through exactly as received.
        delegate.asmType(type, ifc);
    }

    @Override
    public void annotation(String desc) {
        delegate.annotation(desc);
    }

    @Override
    public void accessType(AccessType accessType, AccessTypeSource source) {
        delegate.accessType(accessType, source);
    }

    @Override
    public void embeddedId() {
        delegate.embeddedId();
    }

    @Override
    public void embedded() {
        delegate.embedded();
    }

    @Override
    public void elementCollection() {
        delegate.elementCollection();
    }
}
