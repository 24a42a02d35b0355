/*
 * Keeps the metadata gathered while enhancing classes: one ClassMetaDataImpl per class name, plus
 * named queries, entity listeners and listener mappings. Unit-wide settings (metadata-complete and
 * access type) are pushed onto entries that already exist when they are set. They are also applied
 * to entries that produceClassMetadata creates later, so the order of calls does not matter. merge
 * folds a second repository into this one, but only if both share the same manager.
 */
package com.bralevo.jpa.enhancer.metadata;

import com.bralevo.jpa.core.exceptions.DuplicatedNamedQueryException;
import com.bralevo.jpa.metadata.AccessTypeSource;
import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.metadata.EntityListener;
import com.bralevo.jpa.metadata.ExternalListenerMapping;
import com.bralevo.jpa.metadata.MetadataManager;
import com.bralevo.jpa.metadata.QueryDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.AccessType;

public class EnhancerMetadataRepository {

    /**
     * Handed to every ClassMetaDataImpl created here and compared in merge; as a transient field
     * it is skipped by Java serialization.
     */
    private transient MetadataManager manager;

    private Map<String, ClassMetaDataImpl> map = new HashMap<String, ClassMetaDataImpl>();
    /**
     * These collections stay null until their first add or merge, so getNamedQueries can return
     * null.
     */
    private Map<String, QueryDefinition> namedQueries;
    private List<EntityListener> entityListeners;
    private Map<String, ExternalListenerMapping> entityListenerMappings;
    private Map<String, EntityListener> listeningEntitiesMappings;

    /**
     * Unit-level defaults remembered so that class metadata created after they are set still
     * receives them.
     */
    private boolean metadataComplete = false;
    private AccessType accessType = null;

    public EnhancerMetadataRepository(MetadataManager manager) {
        this.manager = manager;
    }

    /**
     * Get-or-create: a second call with the same name returns the instance stored by the first,
     * without reapplying unit settings.
     */
    public ClassMetaDataImpl produceClassMetadata(String className) {
        ClassMetaDataImpl cmd = getClassMetadata(className);
        if (cmd == null) {
            cmd = new ClassMetaDataImpl(manager, className);
            if (metadataComplete) {
                cmd.setMetadataComplete();
            }
            if (accessType != null) {
                cmd.setAccessType(accessType, AccessTypeSource.UNIT);
            }
            map.put(className, cmd);
        }
        return cmd;
    }

    public void dropClassMetadata(String className) {
        map.remove(className);
    }

    public ClassMetaDataImpl getClassMetadata(String className) {
        return map.get(className);
    }

    public void assertConsistency() {
        for (ClassMetaDataImpl cm : map.values()) {
            cm.assertConsistency();
        }
    }

    /**
     * On the first add the map is new and empty, so the duplicate check is only needed in the else
     * branch; a repeated name throws and leaves the stored query unchanged.
     */
    public void addNamedQuery(String name, QueryDefinition queryDefinition) {
        if (namedQueries == null) {
            namedQueries = new HashMap<String, QueryDefinition>();
        } else if (namedQueries.containsKey(name)) {
            throw new DuplicatedNamedQueryException(name);
        }
        namedQueries.put(name, queryDefinition);
    }

    public Map<String, QueryDefinition> getNamedQueries() {
        return namedQueries;
    }

    public void addEntityListener(EntityListener listener) {
        if (entityListeners == null) {
            entityListeners = new ArrayList<EntityListener>();
        }
        entityListeners.add(listener);
    }

    public void putExternalListenerMapping(String entityClassName, ExternalListenerMapping mapping) {
        if (entityListenerMappings == null) {
            entityListenerMappings = new HashMap<String, ExternalListenerMapping>();
        }

        entityListenerMappings.put(entityClassName, mapping);
    }

    public void putListeningEntities(String className, EntityListener listener) {
        if (listeningEntitiesMappings == null) {
            listeningEntitiesMappings = new HashMap<String, EntityListener>();
        }
        listeningEntitiesMappings.put(className, listener);
    }

    /**
     * Same lookup as getClassMetadata.
     */
    public ClassMetaDataImpl getClassMetaData(String className) {
        return getClassMetadata(className);
    }

    /**
     * Passing false only affects entries created later; entries already marked complete stay
     * marked, since setMetadataComplete takes no argument.
     */
    public void metadataComplete(boolean metadataComplete) {
        this.metadataComplete = metadataComplete;
        if (metadataComplete) {
            for (ClassMetaDataImpl cmd : map.values()) {
                cmd.setMetadataComplete();
            }
        }
    }

    /**
     * A null argument is ignored, keeping any access type set earlier.
     */
    public void accessType(AccessType accessType) {
        if (accessType == null) {
            return;
        }

        this.accessType = accessType;
        for (ClassMetaDataImpl cmd : map.values()) {
            cmd.setAccessType(accessType, AccessTypeSource.UNIT);
        }
    }

    /**
     * Class entries missing here are taken over as the same objects, and shared names are merged
     * into this repository's entry. Named queries and both mapping maps take the other side's
     * value on a key clash, so unlike addNamedQuery this does not reject duplicates. Listener
     * lists are appended without removing repeats.
     */
    public void merge(EnhancerMetadataRepository repo) {
        if (!manager.equals(repo.manager)) {
            throw new IllegalStateException("Cannot merge repositories with different managers");
        }
        for (Map.Entry<String, ClassMetaDataImpl> otherEntry : repo.map.entrySet()) {
            ClassMetaDataImpl other = otherEntry.getValue();
            ClassMetaDataImpl mine = this.map.get(otherEntry.getKey());
            if (mine == null) {
                map.put(otherEntry.getKey(), other);
                continue;
            }
            mine.merge(other);
        }
        namedQueries = merge(namedQueries, repo.namedQueries);
        if (repo.entityListeners != null && !repo.entityListeners.isEmpty()) {
            if (entityListeners == null) {
                entityListeners = new ArrayList<EntityListener>();
            }
            entityListeners.addAll(repo.entityListeners);
        }
        entityListenerMappings = merge(entityListenerMappings, repo.entityListenerMappings);
        listeningEntitiesMappings = merge(listeningEntitiesMappings, repo.listeningEntitiesMappings);
    }

    /**
     * A null or empty source returns the target untouched, so a null field stays null instead of
     * becoming an empty map.
     */
    private <K, V> Map<K, V> merge(Map<K, V> existing, Map<K, V> other) {
        if (other == null || other.isEmpty()) {
            return existing;
        }
        if (existing == null) {
            existing = new HashMap<K, V>();
        }
        existing.putAll(other);
        return existing;
    }
}
