/*
 * Empty ClassMetadataVisitor in which the void callbacks do nothing and the three methods
 * returning nested visitors return null.
 */
package com.bralevo.jpa.metadata.reader.api;

import com.bralevo.jpa.metadata.AccessTypeSource;

import javax.persistence.AccessType;

public class ClassMetadataVisitorAdapter implements ClassMetadataVisitor {

    @Override
    public void superClass(String superClassName) {
    }

    @Override
    public AttributeMetadataVisitor attribute(String name) {
        // This returns null rather than an empty attribute visitor, so any caller that uses the
        // result must handle null.
        return null;
    }

    @Override
    public AttributeMetadataVisitor attribute(AccessType accessType, AccessTypeSource source, String name) {
        return null;
    }

    @Override
    public void entity() {
    }

    @Override
    public void accessType(AccessType at, AccessTypeSource accessTypeSource) {
    }

    @Override
    public void cannotInferAccessType() {
    }

    @Override
    public void defaultCtorFound() {
    }

    @Override
    public void entityName(String name) {
    }

    /**
     * Like indexes and both attribute overloads, this returns null, so a caller must not visit the
     * result without checking it first.
     */
    @Override
    public NamedQueryMetadataVisitor namedQueries() {
        return null;
    }

    @Override
    public IndexesMetadataVisitor indexes() {
        return null;
    }

    @Override
    public void metadataComplete() {
    }

    @Override
    public void mappedSuperclass() {
    }

    @Override
    public void embeddable() {
    }
}
