/*
 * Top-level callback interface for a whole metadata repository. It hands out visitors for each
 * class, for named queries and for entity listeners, and it receives repository-wide access type,
 * transaction type and completion events.
 */
package com.bralevo.jpa.metadata.reader.api;

import javax.persistence.AccessType;
import javax.persistence.spi.PersistenceUnitTransactionType;

public interface MetadataRepositoryVisitor {

    public ClassMetadataVisitor clazz(String className);

    public NamedQueryMetadataVisitor namedQueries();

    public EntityListenerMetadataVisitor entityListeners();

    public void metadataComplete();

    public void accessType(AccessType accessType);

    public void transactionType(PersistenceUnitTransactionType transactionType);

    public void done();
}
