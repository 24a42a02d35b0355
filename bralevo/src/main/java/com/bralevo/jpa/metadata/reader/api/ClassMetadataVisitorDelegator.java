/*
 * Passes each ClassMetadataVisitor call to a wrapped delegate and returns the delegate's nested
 * visitors as they are, without wrapping them. A subclass overrides single methods to observe or
 * change class-level events. Nested attribute, index and query events then reach whatever visitor
 * the delegate returned.
 */
package com.bralevo.jpa.metadata.reader.api;

import com.bralevo.jpa.metadata.AccessTypeSource;

import javax.persistence.AccessType;

public class ClassMetadataVisitorDelegator implements ClassMetadataVisitor {

    /**
     * Unlike the field in AttributeMetadataVisitorDelegator, this one is final, so the target
     * cannot change after construction.
     */
    protected final ClassMetadataVisitor delegate;

    public ClassMetadataVisitorDelegator(ClassMetadataVisitor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void superClass(String superClassName) {
        delegate.superClass(superClassName);
    }

    @Override
    public AttributeMetadataVisitor attribute(String name) {
        // The delegate's visitor, which may be null, is returned directly; to intercept attribute
        // events, an override has to wrap it, for example in an AttributeMetadataVisitorDelegator.
        return delegate.attribute(name);
    }

    @Override
    public AttributeMetadataVisitor attribute(AccessType accessType, AccessTypeSource source, String name) {
        return delegate.attribute(accessType, source, name);
    }

    @Override
    public void entity() {
        delegate.entity();
    }

    @Override
    public void accessType(AccessType at, AccessTypeSource accessTypeSource) {
        delegate.accessType(at, accessTypeSource);
    }

    @Override
    public void cannotInferAccessType() {
        delegate.cannotInferAccessType();
    }

    @Override
    public void defaultCtorFound() {
        delegate.defaultCtorFound();
    }

    @Override
    public void entityName(String name) {
        delegate.entityName(name);
    }

    @Override
    public IndexesMetadataVisitor indexes() {
        return delegate.indexes();
    }

    @Override
    public NamedQueryMetadataVisitor namedQueries() {
        return delegate.namedQueries();
    }

    @Override
    public void metadataComplete() {
        delegate.metadataComplete();
    }

    @Override
    public void mappedSuperclass() {
        delegate.mappedSuperclass();
    }

    @Override
    public void embeddable() {
        delegate.embeddable();
    }
}
