/*
 * Loads the entities for an array of ids through an entity manager and lock mode, for the tracked
 * collections.
 */
package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.spi.InternalEntityManager;
import com.bralevo.jpa.spi.PersistenceCapable;

import javax.persistence.LockModeType;

public interface ResolveHelper {

    public PersistenceCapable[] read(long[] loids, InternalEntityManager em, boolean forceResolve, LockModeType lockMode);
}
