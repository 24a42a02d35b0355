/*
 * Callback interface for metadata about one class: its superclass, its kind (entity, mapped
 * superclass or embeddable), access type, default constructor, entity name and completeness. The
 * attribute, indexes and namedQueries methods return nested visitors that receive the details of
 * attributes, indexes and named queries.
 */
package com.bralevo.jpa.metadata.reader.api;

import com.bralevo.jpa.metadata.AccessTypeSource;

import javax.persistence.AccessType;

public interface ClassMetadataVisitor {

    public void superClass(String superClassName);

    /**
     * One overload takes only the attribute name; the other also carries the access type and the
     * source it was determined from.
     */
    public AttributeMetadataVisitor attribute(String name);

    /**
     * The access type passed here comes with a source that tells where it was determined.
     */
    public AttributeMetadataVisitor attribute(AccessType accessType, AccessTypeSource source, String name);

    /**
     * Marks current class as entity
     */
    public void entity();

    public void mappedSuperclass();

    public void embeddable();

    public void accessType(AccessType at, AccessTypeSource accessTypeSource);

    public void cannotInferAccessType();

    public void defaultCtorFound();

    public void entityName(String name);

    public IndexesMetadataVisitor indexes();

    public NamedQueryMetadataVisitor namedQueries();

    public void metadataComplete();
}
