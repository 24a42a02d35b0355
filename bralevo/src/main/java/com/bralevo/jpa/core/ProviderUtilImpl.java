/*
 * Singleton that answers JPA load-state queries from an entity's StateManager. An object that is
 * not PersistenceCapable, or has no state manager, gives UNKNOWN. Otherwise the whole entity is
 * NOT_LOADED when hollow and LOADED when not, and a single attribute is whatever the state manager
 * reports. The with-reference and without-reference variants give the same answer.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.spi.StateManager;

import javax.persistence.spi.LoadState;
import javax.persistence.spi.ProviderUtil;

public class ProviderUtilImpl implements ProviderUtil {
    public static final ProviderUtilImpl theInstance = new ProviderUtilImpl();

    private ProviderUtilImpl() {
    }

    public LoadState isLoaded(Object entity) {
        if (entity instanceof PersistenceCapable) {
            StateManager sm = ((PersistenceCapable) entity)._vjpaGetStateManager();
            if (sm != null) return sm.isHollow() ? LoadState.NOT_LOADED : LoadState.LOADED;
        }
        return LoadState.UNKNOWN;
    }

    public LoadState isLoadedWithReference(Object entity, String attributeName) {
        return isLoaded(entity, attributeName);
    }

    public LoadState isLoadedWithoutReference(Object entity, String attributeName) {
        return isLoaded(entity, attributeName);
    }

    LoadState isLoaded(Object entity, String attributeName) {
        if (entity instanceof PersistenceCapable) {
            StateManager sm = ((PersistenceCapable) entity)._vjpaGetStateManager();
            if (sm != null) return sm.isLoaded(attributeName);
        }
        return LoadState.UNKNOWN;
    }

}
