package com.bralevo.jpa.metadata.reader.api;

import com.bralevo.jpa.metadata.EntityListener;
import com.bralevo.jpa.metadata.ExternalListenerMapping;

/**
 * Obtained from MetadataRepositoryVisitor.entityListeners. The adapter there returns null, so
 * callers must check before reporting listeners.
 */
public interface EntityListenerMetadataVisitor {

    /**
     * Reports an entity listener.
     */
    public void entityListener(EntityListener entityListener);

    /**
     * Reports external listener mapping assigned to entityName.
     * @param entityName to which external listenerMapping is assigned
     * @param listenerMapping that configures assignment
     */
    public void externalListenerMapping(String entityName, ExternalListenerMapping listenerMapping);

    /**
     * Reports event listeners that listen to specified entityName.
     *
     * @param entityName        entity className
     * @param listeningMethod   method that listens to this event for specified entityName
     */
    public void listeningEntities(String entityName, EntityListener listeningMethod);
}
