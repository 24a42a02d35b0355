/*
 * Returned by StateManager.getEntityManager, it exposes the LoidToObjectMap cache, the
 * DatastoreManager, cached PersistenceCapable creation from DatastoreObject records, and typed
 * queries built from a QueryRootNode.
 */
package com.bralevo.jpa.spi;

import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.query.ast.QueryRootNode;

import javax.persistence.LockModeType;
import javax.persistence.TypedQuery;

public interface InternalEntityManager {

    LoidToObjectMap getCache();

    PersistenceCapable createObjectAndAddToCache(DatastoreObject ds, final LockModeType lockMode);

    DatastoreManager getDatastoreManager();

    <T> TypedQuery<T> createQuery(QueryRootNode queryRootNode);

}
