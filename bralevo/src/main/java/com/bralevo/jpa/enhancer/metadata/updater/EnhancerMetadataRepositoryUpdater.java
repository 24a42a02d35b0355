/*
 * Receives metadata as a visitor and writes each piece into the EnhancerMetadataRepository given
 * to the constructor, which every returned visitor shares through the repo field. Class visits get
 * a ClassMetadataUpdater over the repository's class metadata for that name. Named queries become
 * QueryDefinition entries keyed by query name, and listener visits go to the matching repository
 * methods. Repository-wide facts such as metadata completeness and access type go straight to the
 * repository, so done has nothing left to apply.
 */
package com.bralevo.jpa.enhancer.metadata.updater;

import com.bralevo.jpa.enhancer.metadata.EnhancerMetadataRepository;
import com.bralevo.jpa.metadata.EntityListener;
import com.bralevo.jpa.metadata.ExternalListenerMapping;
import com.bralevo.jpa.metadata.QueryDefinition;
import com.bralevo.jpa.metadata.reader.api.EntityListenerMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.MetadataRepositoryVisitorAdapter;
import com.bralevo.jpa.metadata.reader.api.NamedQueryMetadataVisitor;
import com.bralevo.jpa.metadata.updater.ClassMetadataUpdater;

import javax.persistence.AccessType;
import javax.persistence.LockModeType;

public class EnhancerMetadataRepositoryUpdater extends MetadataRepositoryVisitorAdapter {

    protected final EnhancerMetadataRepository repo;

    public EnhancerMetadataRepositoryUpdater(EnhancerMetadataRepository repo) {
        this.repo = repo;
    }

    @Override
    public ClassMetadataUpdater clazz(String className) {
        // Each call wraps the object the repository returns for this name, so changes made through
        // the updater land on that repository-held metadata.
        return new ClassMetadataUpdater(repo.produceClassMetadata(className));
    }

    @Override
    public NamedQueryMetadataVisitor namedQueries() {
        return new NamedQueryMetadataVisitor() {

            @Override
            public void namedQuery(String queryName, String query, LockModeType lockModeType) {
                // The query text and its lock mode are stored together under the query name.
                repo.addNamedQuery(queryName, new QueryDefinition(query, lockModeType));
            }
        };
    }

    @Override
    public EntityListenerMetadataVisitor entityListeners() {
        return new EntityListenerMetadataVisitor() {

            @Override
            public void entityListener(EntityListener listener) {
                repo.addEntityListener(listener);
            }

            @Override
            public void externalListenerMapping(String entityClassName, ExternalListenerMapping mapping) {
                repo.putExternalListenerMapping(entityClassName, mapping);
            }

            @Override
            public void listeningEntities(String className, EntityListener listener) {
                repo.putListeningEntities(className, listener);
            }
        };
    }

    @Override
    public void metadataComplete() {
        // The visitor call carries no argument, so reaching it always records true on the
        // repository.
        repo.metadataComplete(true);
    }

    @Override
    public void accessType(AccessType accessType) {
        repo.accessType(accessType);
    }

    @Override
    public void done() {
        // no op
    }
}
