/*
 * Empty MetadataRepositoryVisitor in which the factory methods return null and the other callbacks
 * do nothing.
 */
package com.bralevo.jpa.metadata.reader.api;

import javax.persistence.AccessType;
import javax.persistence.spi.PersistenceUnitTransactionType;

public class MetadataRepositoryVisitorAdapter implements MetadataRepositoryVisitor {

    /**
     * This shared instance holds no fields, so one instance serves every caller that needs a
     * visitor that ignores everything.
     */
    public static final MetadataRepositoryVisitor NOOP = new MetadataRepositoryVisitorAdapter();

    @Override
    public ClassMetadataVisitor clazz(String className) {
        // This returns null rather than an empty class visitor, so callers must check the result
        // before visiting the class.
        return null;
    }

    @Override
    public NamedQueryMetadataVisitor namedQueries() {
        return null;
    }

    @Override
    public EntityListenerMetadataVisitor entityListeners() {
        return null;
    }

    @Override
    public void metadataComplete() {
    }

    @Override
    public void done() {
    }

    @Override
    public void accessType(AccessType accessType) {
    }

    @Override
    public void transactionType(PersistenceUnitTransactionType transactionType ) {
    }
}
