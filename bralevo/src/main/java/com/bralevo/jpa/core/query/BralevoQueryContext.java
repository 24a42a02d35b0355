/*
 * Lets a query reach the entity manager that runs it. Through it the query gets settings such as
 * batch size and time zone, the metadata and flushing. It also reads entities by loid, runs
 * datastore queries and fetches cursor batches, and picks the target databases.
 */
package com.bralevo.jpa.core.query;

import com.bralevo.jpa.Database;
import com.bralevo.jpa.metadata.MetaData;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.query.DatastoreQuery;

import java.util.TimeZone;

import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;

/**
 * What a query needs from the entity manager that runs it.
 */
public interface BralevoQueryContext {

    int getQueryBatchSize();

    boolean getQueryInterleaveResults();

    TimeZone getQueryTimeZone();

    MetaData metaData();

    void flushIfRequired(FlushModeType mode);

    PersistenceCapable[] read(long[] loids, boolean ignoreNotFoundObjects, LockModeType lockMode);

    Object[] executeQuery(DatastoreQuery query, DataStoreLockMode lock, DataStoreLockMode classLock, int options);

    /**
     * Returns the next batch of a cursor query, starting at the given offset.
     */
    Object[] nextCursorQueryBatch(DatastoreQuery query, int offset);

    Database[] getDefaultQueryDatabases();

    DatastoreInfo[] getDatastoreInfoForDatabases(Database[] databases);

    boolean isActive();

    boolean fullyQualifiedEntityNames();

    Class getResultClass();
}
