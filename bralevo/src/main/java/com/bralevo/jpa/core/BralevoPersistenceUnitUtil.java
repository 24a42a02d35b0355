package com.bralevo.jpa.core;

import com.bralevo.jpa.core.exceptions.Exceptions;
import com.bralevo.jpa.metadata.ClassMetaData;
import com.bralevo.jpa.metadata.MetaData;
import com.bralevo.jpa.spi.PersistenceCapable;

import javax.persistence.PersistenceUnitUtil;
import javax.persistence.spi.LoadState;

/**
 * Implementation of a JPA 2.0 PersistenceUnitUtil.
 */
public class BralevoPersistenceUnitUtil implements PersistenceUnitUtil {

    private final MetaData metaData;

    /**
     * The metadata passed in is kept for later identifier lookups and is not replaced if the
     * factory later reloads its schema.
     */
    BralevoPersistenceUnitUtil(MetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * Retrieve the id of an entity.
     */
    @Override
    public Object getIdentifier(Object entity) {
        // Null and objects whose class has no metadata both end in notAnEntity.
        if (entity instanceof PersistenceCapable) {

            final ClassMetaData cmd = metaData.getClassFromInstance(entity);
            if (cmd != null) {
                return ((PersistenceCapable) entity)._vjpaGetId();
            }
        }

        throw Exceptions.notAnEntity(entity);
    }

    /**
     * Will return whether the given entity is loaded.
     */
    @Override
    public boolean isLoaded(Object entity) {
        // Only LOADED counts as true; NOT_LOADED and UNKNOWN both give false.
        return ProviderUtilImpl.theInstance.isLoaded(entity) == LoadState.LOADED;
    }

    /**
     * Will return whether the selected attribute is loaded.
     */
    @Override
    public boolean isLoaded(Object entity, String attributeName) {
        return ProviderUtilImpl.theInstance.isLoaded(entity, attributeName)
                == LoadState.LOADED;
    }
}
