/*
 * Forwards every repository-level call to a wrapped MetadataRepositoryVisitor and returns its
 * nested visitors unwrapped, so subclasses can override only the events they need.
 */
package com.bralevo.jpa.metadata.reader.api;

import javax.persistence.AccessType;
import javax.persistence.spi.PersistenceUnitTransactionType;

public class MetadataRepositoryVisitorDelegator implements MetadataRepositoryVisitor {

    /**
     * The field is protected and not final, so subclasses can read or replace the target; a null
     * delegate fails with a NullPointerException on the first call.
     */
    protected MetadataRepositoryVisitor delegate;

    public MetadataRepositoryVisitorDelegator(MetadataRepositoryVisitor delegate) {
        this.delegate = delegate;
    }

    @Override
    public ClassMetadataVisitor clazz(String className) {
        // A subclass that needs class-level events can override this method and wrap the result in
        // a ClassMetadataVisitorDelegator.
        return delegate.clazz(className);
    }

    @Override
    public NamedQueryMetadataVisitor namedQueries() {
        return delegate.namedQueries();
    }

    @Override
    public EntityListenerMetadataVisitor entityListeners() {
        return delegate.entityListeners();
    }

    @Override
    public void metadataComplete() {
        delegate.metadataComplete();
    }

    @Override
    public void done() {
        delegate.done();
    }

    @Override
    public void accessType(AccessType accessType) {
        delegate.accessType(accessType);
    }

    @Override
    public void transactionType(PersistenceUnitTransactionType transactionType) {
        delegate.transactionType(transactionType);
    }
}
