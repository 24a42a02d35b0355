/*
 * Adapter through which the query engine reaches an EntityManager: it supplies settings from the
 * factory configuration, the metadata, flush decisions, object reads and cursor batches.
 * Cursor-backed queries close their datastore cursor as soon as a batch comes back shorter than
 * the batch size.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.Database;
import com.bralevo.jpa.core.config.Configuration;
import com.bralevo.jpa.core.exceptions.Exceptions;
import com.bralevo.jpa.core.query.BralevoQueryContext;
import com.bralevo.jpa.metadata.MetaData;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.query.DatastoreQuery;

import java.util.TimeZone;

import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;

public class BralevoQueryContextImpl implements BralevoQueryContext {

    /**
     * Shared empty result for nextCursorQueryBatch when the query has no server-side cursor.
     */
    private static final Object[] EMPTY_ARR = new Object[0];
    private final BralevoEntityManagerImpl em;
    /**
     * Null when built with the one-argument constructor.
     */
    private final Class<?> resultClass;

    public BralevoQueryContextImpl(BralevoEntityManagerImpl em) {
        this.em = em;
        this.resultClass = null;
    }

    public BralevoQueryContextImpl(BralevoEntityManagerImpl em, Class<?> rc) {
        this.em = em;
        this.resultClass = rc;
    }

    @Override
    public int getQueryBatchSize() {
        return em.factory.config.getQueryBatchSize();
    }

    @Override
    public boolean getQueryInterleaveResults() {
        return em.factory.config.
                getQueryInterleaveResults();
    }

    @Override
    public TimeZone getQueryTimeZone() {
        return em.factory.config.getQueryTimeZone();
    }

    @Override
    public MetaData metaData() {
        return em.getMetaData_TestingOnly();
    }

    @Override
    public void flushIfRequired(FlushModeType mode) {
        // Outside an active transaction nothing is flushed. A non-null mode overrides the
        // EntityManager's own flush mode; for example, COMMIT passed here skips the flush even if
        // the EntityManager is set to AUTO.
        if (em.isTxnActive()) {
            if (mode == null) {
                if (em.getFlushMode() == FlushModeType.AUTO) {
                    em.flush();
                }
            } else {
                if (mode == FlushModeType.AUTO) {
                    em.flush();
                }
            }
        }
    }

    @Override
    public PersistenceCapable[] read(long[] loids, boolean ignoreNotFoundObjects,
            LockModeType lockMode) {
        return GroupReadHelper.theInstance.read(loids, em,
                ignoreNotFoundObjects, lockMode);
    }

    @Override
    public Object[] executeQuery(DatastoreQuery query, DataStoreLockMode lock,
            DataStoreLockMode classLock, int options) {
        Object[] retval = em.getDatastoreManager().executeQuery(query, lock, classLock,
                options);
        // A short batch means the cursor is exhausted: with a batch size of 50, a result of 37
        // rows closes the cursor, while exactly 50 leaves it open for nextCursorQueryBatch.
        if (query.hasResultId()) {
            if (retval.length < query.getBatchSize()) {
                // We can close the cursor
                em.getDatastoreManager().closeCursorQuery(query);
            }
        }
        return retval;
    }

    @Override
    public Object[] nextCursorQueryBatch(DatastoreQuery query, int offset) {
        // Queries without a result id have no cursor to continue, so they get the empty array.
        if (query.hasResultId()) {
            try {
                Object[] retval = em.getDatastoreManager().nextCursorQueryBatch(query, offset);
                // Same exhaustion rule as executeQuery, applied to each later batch fetched from
                // the cursor.
                if (retval.length < query.getBatchSize()) {
                    // We can close the cursor
                    em.getDatastoreManager().closeCursorQuery(query);
                }
                return retval;
            } catch (Exception exc) {
                // Any failure, including one from closing the cursor, is rethrown as a wrapped
                // exception with this message.
                throw Exceptions.wrap(exc, "Unexpected error while fetching the" +
                        " next cursor results");
            }
        }
        return EMPTY_ARR;
    }

    @Override
    public Database[] getDefaultQueryDatabases() {
        return em.getDefaultQueryDatabases();
    }

    @Override
    public DatastoreInfo[] getDatastoreInfoForDatabases(Database[] databases) {
        return em.getDatastoreInfoForDatabases(databases);
    }

    @Override
    public boolean isActive() {
        return em.isTxnActive();
    }

    @Override
    public boolean fullyQualifiedEntityNames() {
        // True only for the fully qualified naming policy; every other policy yields false.
        return em.factory.config.getNamingPolicy() ==
                Configuration.NamingPolicy.FULLY_QUALIFIED;
    }

    @Override
    public Class getResultClass() {
        return resultClass;
    }
}
