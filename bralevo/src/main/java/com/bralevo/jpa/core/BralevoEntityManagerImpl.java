/*
 * Implements a JPA entity manager over a datastore manager, with entities identified by long loids
 * and kept in a loid-keyed cache of soft or weak references. Public operations check that the
 * manager is open, validate the entity, and then hand cascading work to CascadeOperation, which
 * calls back into persistOneEntity, removeOneEntity and the refresh hooks for each reached object.
 * A flush takes the inserted, dirty and removed objects the cache has collected, writes them with
 * group operations, and runs the lifecycle callbacks. Transactions run through either the inner
 * EntityTransaction (RESOURCE_LOCAL) or a bound JTA transaction, whose datastore manager reports
 * back through the JTAListener methods. The closed, rollbackOnly and inFlush flags are shared by
 * both paths, and a close made during a transaction is finished only after that transaction ends.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.Database;
import com.bralevo.jpa.MergeMode;
import com.bralevo.jpa.BralevoEntityManager;
import com.bralevo.jpa.core.config.ConfigurationProperties;
import com.bralevo.jpa.core.exceptions.Exceptions;
import com.bralevo.jpa.core.exceptions.NotImplementedException;
import com.bralevo.jpa.core.exceptions.NotSupportedException;
import com.bralevo.jpa.core.query.CachedQueryState;
import com.bralevo.jpa.core.query.BralevoQueryImpl;
import com.bralevo.jpa.criteria.BralevoCriteriaBuilder;
import com.bralevo.jpa.criteria.BralevoCriteriaQuery;
import com.bralevo.jpa.criteria.BralevoCriteriaToAstVisitor;
import com.bralevo.jpa.foundation.LongArrayList;
import com.bralevo.jpa.metadata.ClassMetaData;
import com.bralevo.jpa.metadata.LifecycleCallback;
import com.bralevo.jpa.metadata.MetaData;
import com.bralevo.jpa.metadata.QueryDefinition;
import com.bralevo.jpa.spi.InternalEntityManager;
import com.bralevo.jpa.spi.LoidToObjectMap;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.spi.StateManager;
import com.bralevo.jpa.util.LockModeUtil;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.GroupOperationResult;
import com.bralevo.odbms.JTAListener;
import com.bralevo.odbms.SchemaChangeException;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.query.ast.QueryRootNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.OptimisticLockException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.RollbackException;
import javax.persistence.TransactionRequiredException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.metamodel.Metamodel;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * Serves three roles: the user-facing entity manager API, the internal API used by helpers such as
 * CascadeOperation and GroupReadHelper, and the JTA listener that setDatastoreManager registers on
 * every datastore manager it installs.
 */
public class BralevoEntityManagerImpl implements BralevoEntityManager, InternalEntityManager, JTAListener {

    /**
     * Shared by all three createNativeQuery overloads.
     */
    static final String SQL_NOT_SUPPORTED = "Native SQL queries are not supported by Bralevo JPA.";
    static final String ALREADY_CLOSED = "EntityManager is already closed.";

    /** The EntityManagerFactory which produced this EM. */
    final BralevoEntityManagerFactoryImpl factory;

    /**
     * Not final because setDatastoreManager replaces it, both in the constructor and again after a
     * schema reload.
     */
    DatastoreManager dm;

    /**
     * Maps loids to managed instances. It also supplies the inserted, dirty, removed and
     * to-be-verified collections that the flush methods read. The constructor picks between a soft
     * and a weak variant.
     */
    final LoidToObjectMap cache;

    // configuration properties

    MetaData metaData;
    /**
     * A Hashtable rejects null keys and values, so putting a null property, here or in the
     * constructor map, throws NullPointerException.
     */
    private final Map<String, Object> properties = new Hashtable<String, Object>();

    /**
     * Set while internalFlush runs, so that a flush triggered from a lifecycle callback returns at
     * once instead of re-entering.
     */
    private boolean inFlush;

    /** in case of an entityTransaction a rollback-only state of the transaction */
    private boolean rollbackOnly;
    /**
     * Starts as AUTO and changes only through setFlushMode.
     */
    private FlushModeType flushMode;

    /** Flag which is set to true when close() has been called. */
    private boolean closed = false;
    /**
     * A value of zero or less turns off automatic flushing in flushIfThresholdReached. With a
     * value of 100, the persist or remove that brings the modified-object count to 100 triggers a
     * flush.
     */
    private int flushThreshold;
    /**
     * Used by persist and merge calls that name no database, by the persist cascade run during a
     * flush, and by EntityTransaction.begin.
     */
    private DatastoreInfo defaultDatabase;
    /**
     * Kept as DatastoreInfo objects and converted back to Database values on request.
     */
    private DatastoreInfo[] defaultQueryDatabases;

    /**
     * Holds one entry per named-query definition used by this manager. Later createNamedQuery
     * calls build from the stored state instead of the query string. Lookups depend on
     * QueryDefinition equality.
     */
    private final Map<QueryDefinition, CachedQueryState> queryCache = new HashMap<QueryDefinition, CachedQueryState>();
    /**
     * Shared by the untyped and AST-based createQuery methods; typed queries get a context of
     * their own carrying the result class.
     */
    private BralevoQueryContextImpl queryContext;

    /** The EntityTransaction for RESOURCE_LOCAL persistence-units. */
    private final EntityTransaction entityTransaction;

    /**
     * bound transaction if a JTA-persistence-unit or null if a RESOURCE_LOCAL persitence-unit
     */
    private Transaction boundToTransaction;

    /**
     * The query context is built from this before any field is set. factory must be assigned
     * before setDatastoreManager, because that method reads the factory's schema change listener.
     * The first configured database must exist, otherwise the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    BralevoEntityManagerImpl(BralevoEntityManagerFactoryImpl factory, DatastoreManager datastoreManager, Map<String, Object> properties) {
        queryContext = new BralevoQueryContextImpl(this);

        this.factory = factory;
        // Registers this manager as the JTA listener and attaches the factory's schema change
        // listener to the new datastore manager.
        setDatastoreManager(datastoreManager);

        // Soft references keep cached entities until memory runs low, while weak references let
        // them go as soon as nothing else refers to them.
        cache = factory.config.useSoftReferences() ? new SoftRefCache() : new WeakRefCache();

        this.metaData = factory.getMetaData();

        // A null map leaves the properties empty. Entries are copied, so later changes to the
        // caller's map have no effect here.
        if (properties != null) {
            this.properties.putAll(properties);
        }
        // default flush mode is to flush before each query execution
        flushMode = FlushModeType.AUTO;
        // Read once here; setFlushThreshold can change it later for this manager only.
        this.flushThreshold = factory.config.getFlushThreshold();

        // The first configured database is the default database; all configured databases are queried by default.
        this.defaultDatabase = getDatastoreInfoForDatabase(factory.config.getDatabases()[0]);
        this.defaultQueryDatabases = getDatastoreInfoForDatabases(factory.config.getDatabases());

        // In JTA mode no EntityTransaction exists, and isTxnActive and markRollbackOnly work
        // through boundToTransaction instead.
        if (factory.getConfig().isJtaTransactions()) {
            entityTransaction = null;
        } else {
            entityTransaction = new BralevoEntityTransaction();
        }
    }

    /**
     * The XA resources are taken from the old manager before the swap and passed to the new one,
     * so the resources already enlisted keep being the ones in use. Reversing the order would read
     * them from the new manager.
     */
    public void reinitAfterSchemaReload(DatastoreManager dm) {
        XAResource[] xaResources = this.dm.getXAResources();
        setDatastoreManager(dm);
        this.dm.replaceXAResources(xaResources);
    }

    /**
     * In RESOURCE_LOCAL mode the answer comes from the datastore manager through the entity
     * transaction. In JTA mode it depends on the bound transaction: with none bound, the result is
     * false.
     */
    boolean isTxnActive() {
        if (entityTransaction != null) {
            return entityTransaction.isActive();
        } else {
            try {
                if (boundToTransaction == null) {
                    return false;
                }
                // a committed, rolled back or unknown status indicates no active transaction
                final int status = boundToTransaction.getStatus();
                // Every other status counts as active, including STATUS_MARKED_ROLLBACK, so
                // flushes and lock checks still pass in a transaction that can only roll back.
                return status != Status.STATUS_COMMITTED && status != Status.STATUS_ROLLEDBACK && status != Status.STATUS_UNKNOWN;
            } catch (SystemException exc) {
                // Wrapped so that callers only see the unchecked PersistenceException.
                throw new PersistenceException(exc);

            }
        }
    }

    public DatastoreInfo getDatastoreInfoForDatabase(Database database) {
        return factory.getDatastoreManagerFactory().getDatastoreInfoForDatabase(database);
    }

    /**
     * Resolves each entry in order, so the result has the same length as the input; an empty array
     * gives an empty array.
     */
    public DatastoreInfo[] getDatastoreInfoForDatabases(Database[] databases) {
        DatastoreInfo[] dis = new DatastoreInfo[databases.length];
        for (int i = 0; i < databases.length; i++) {
            dis[i] = getDatastoreInfoForDatabase(databases[i]);
        }
        return dis;
    }

    /** Check if this EM is closed and throw IllegalStateException if it is. */
    private void checkClosed() {
        if (closed) {
            throw new IllegalStateException(ALREADY_CLOSED);
        }
    }

    /** Check the passed pc belongs to this context. */
    void checkContext(PersistenceCapable pc) {
        StateManager sm = pc._vjpaGetStateManager();
        if (sm != null && !sm.isDetached()) {
            StateManagerImpl smi = (StateManagerImpl) sm;
            if (smi.getEntityManager() != null && smi.getEntityManager() != this) {
                throw new IllegalArgumentException("passed object is managed by another entity manager");
            }
        }
    }

    /**
     * closed is set first, so every later call that checks for closing fails. While a transaction
     * is active the resources stay open; commit() and rollback(), or the JTA transaction's
     * afterCompletion, call doClose again once the transaction has ended.
     */
    private void doClose() {
        closed = true;
        if (!isTxnActive()) {
            // Cache, datastore manager and factory registration are released in that order. Once
            // dm is closed this manager must not touch the datastore again.
            cache.clearAfterClear();
            dm.close();
            factory.closeEntityManager(this);
        }
    }

    /**
     * A second close throws IllegalStateException, because closed is already true.
     */
    public void close() {
        checkClosed();
        doClose();
    }

    /**
     * Uses the same cache reset as close, but leaves the datastore manager and the transaction
     * untouched.
     */
    public void clear() {
        checkClosed();
        cache.clearAfterClear();
    }

    /**
     * Is true only for an entity attached to this manager that is neither detached nor removed. A
     * removed entity gives false even before flush, and a non-entity throws instead of returning
     * false.
     */
    public boolean contains(Object obj) {
        checkClosed();
        ensureIsEntity(obj);
        PersistenceCapable pc = (PersistenceCapable) obj;
        StateManager sm = pc._vjpaGetStateManager();
        return sm != null && !sm.isDetached() && !sm.isRemoved() && ((StateManagerImpl) sm).getEntityManager() == this;
    }

    /**
     * Same as contains() but without the closed and entity checks. Internal use only.
     */
    public boolean containsNoCheck(Object obj) {
        PersistenceCapable pc = (PersistenceCapable) obj;
        StateManager sm = pc._vjpaGetStateManager();
        return sm != null && !sm.isDetached() && !sm.isRemoved() && ((StateManagerImpl) sm).getEntityManager() == this;
    }

    public Query createNamedQuery(String queryName) {
        return this.createNamedQuery(queryName, null);
    }

    /**
     * Ensure that the query uses the correct lock mode.
     */
    private BralevoQueryImpl<Object> ensureLockMode(QueryDefinition queryDefinition, BralevoQueryImpl<Object> bralevoQuery) {
        if (queryDefinition.lockMode != null) {
            bralevoQuery.setLockMode(queryDefinition.lockMode);
        }
        return bralevoQuery;
    }

    /**
     * Resolves the name from configuration and returns a query with a new context typed to
     * resultClass. The first call for a definition parses the string and stores the query's cached
     * state; later calls reuse that state. The definition's lock mode is applied on both paths,
     * and an unknown name throws IllegalArgumentException.
     */
    public <T> TypedQuery<T> createNamedQuery(String queryName, Class<T> resultClass) {
        checkClosed();
        QueryDefinition queryDefinition = factory.config.getNamedQuery(queryName);
        if (queryDefinition != null) {
            CachedQueryState queryCachedState = queryCache.get(queryDefinition);
            if (queryCachedState != null) {
                // Cache hit: the stored state is reused and the lock mode is applied again to the
                // new query.
                return (TypedQuery<T>) ensureLockMode(queryDefinition, new BralevoQueryImpl(new BralevoQueryContextImpl(this, resultClass), queryCachedState));
            } else {
                BralevoQueryImpl<Object> bralevoQuery = new BralevoQueryImpl<Object>(new BralevoQueryContextImpl(this, resultClass), queryDefinition.queryString);
                ensureLockMode(queryDefinition, bralevoQuery);
                // The state is taken after the lock mode has been applied, so the stored entry is
                // read from the fully set up query.
                CachedQueryState cachedState = bralevoQuery.getCachedState();
                queryCache.put(queryDefinition, cachedState);
                return (TypedQuery<T>) bralevoQuery;
            }
        } else {
            throw new IllegalArgumentException("Named query \'" + queryName + "\'" + " not found.");
        }
    }

    /**
     * The closed check comes first, so a closed manager reports IllegalStateException rather than
     * NotSupportedException.
     */
    public Query createNativeQuery(String queryString) {
        checkClosed();
        throw new NotSupportedException(SQL_NOT_SUPPORTED);
    }

    public Query createNativeQuery(String queryString, Class resultClass) {
        checkClosed();
        throw new NotSupportedException(SQL_NOT_SUPPORTED);
    }

    public Query createNativeQuery(String queryString, String resultSetMapping) {
        checkClosed();
        throw new NotSupportedException(SQL_NOT_SUPPORTED);
    }

    /**
     * Uses the shared query context with no result class, so the query is raw.
     */
    public Query createQuery(String jpqlQuery) {
        checkClosed();
        return new BralevoQueryImpl(queryContext, jpqlQuery);
    }

    /**
     * Takes an already built AST and skips parsing.
     */
    public <T> TypedQuery<T> createQuery(QueryRootNode ast) {
        checkClosed();
        return new BralevoQueryImpl<T>(queryContext, ast);
    }

    public <T> TypedQuery<T> createQuery(CriteriaQuery<T> cq) {
        checkClosed();
        // Only criteria queries built by BralevoCriteriaBuilder can be cast here.
        BralevoCriteriaQuery<T> vcq = (BralevoCriteriaQuery) cq;
        // The criteria tree becomes an AST through the shared query context. The call then goes
        // through createQuery(QueryRootNode), which repeats the closed check.
        return createQuery(BralevoCriteriaToAstVisitor.convert(vcq, queryContext));
    }

    public <T> TypedQuery<T> createQuery(String jpqlQuery, Class<T> resultClass) {
        checkClosed();
        return new BralevoQueryImpl<T>(new BralevoQueryContextImpl(this, resultClass), jpqlQuery);
    }

    /**
     * Detaches the object and whatever CascadeOperation reaches from it.
     */
    public void detach(Object o) {
        checkClosed();
        ensureIsEntity(o);
        CascadeOperation.detach(this, (PersistenceCapable) o);
    }

    /**
     * This and the next two overloads fill in NONE or null and route to the four-argument find.
     */
    public <T> T find(Class<T> entityClass, Object primaryKey) {
        return find(entityClass, primaryKey, LockModeType.NONE, null);
    }

    public <T> T find(Class<T> entityClass, Object primaryKey, Map<String, Object> properties) {
        return find(entityClass, primaryKey, LockModeType.NONE, properties);
    }

    public <T> T find(Class<T> entityClass, Object primaryKey, LockModeType lockMode) {
        return find(entityClass, primaryKey, lockMode, null);
    }

    /**
     * Only Long keys are accepted. A cache hit only changes the lock mode; a miss reads from the
     * datastore with the mapped lock. A stored object whose class has no entity metadata yields
     * null. With a null entityClass the found object, or null, is returned unchecked. A cache hit
     * on an object removed in this transaction yields null.
     */
    public <T> T find(Class<T> entityClass, Object primaryKey, LockModeType lockMode, final Map<String, Object> properties) {
        checkClosed();

        // NOTE: only type Long supported right now
        if (!(primaryKey instanceof Long)) {
            throw new IllegalArgumentException("passed primary key must be of type 'java.lang.Long'");
        }

        // Unboxing is safe from null here, because the instanceof test above fails for null and
        // throws first.
        long loid = (Long) primaryKey;
        // The zero check comes before the transaction check, so find with loid 0 and a lock mode
        // returns null even without an active transaction.
        if (loid == 0L) {
            return null;
        }

        if (!isTxnActive() && lockMode != LockModeType.NONE) {
            throw new TransactionRequiredException("if a LockModeType other than NONE is specified, a transaction must be active");
        }
        // The cache is consulted first; the datastore is read only on a miss.
        PersistenceCapable entity = cache.get(loid);
        // Try to read from datastore if not in cache.
        if (entity == null) {
            DatastoreObject dso = new DatastoreObject(loid);
            boolean found;
            try {
                // The requested JPA lock mode is mapped to a datastore lock for the read. A false
                // result means the loid does not exist.
                found = dm.readObject(dso, LockModeUtil.mapLockMode(lockMode), (short) 0);
            } catch (DatastoreException exc) {
                // Locking failures are translated into JPA exceptions that name the loid.
                throw StateManagerImpl.handleLockingException(exc, dso.getLOID());
            }
            if (found) {
                // Returns null when the stored schema class has no entity metadata, and the rest
                // of find then treats it as not found.
                entity = createObjectAndAddToCache(dso, lockMode);
                if (entity != null) {
                    // Only the looked-up entity carries the requested lock. Related objects are
                    // fetched eagerly without a lock.
                    GroupReadHelper.eagerFetching(new Object[]{entity}, this, LockModeType.NONE);
                }
            } else {
                entity = null;
            }
        } else if (((StateManagerImpl) entity._vjpaGetStateManager()).isRemoved()) {
            entity = null;
        } else {
            // Otherwise change lock mode
            ((StateManagerImpl) entity._vjpaGetStateManager()).changeLockMode(lockMode, true);
        }

        // Check if found object assignable to map to passed entityClass otherwise throw IllegalArgumentException
        if (entityClass == null) {
            return (T) entity;
        } else if (entity == null) {
            return null;
        } else if (entityClass.isAssignableFrom(entity.getClass())) {
            return (T) entity;
        } else {
            String msg = "found entity is of class '" + entity.getClass().getName() + "'";
            msg += " and not assignable to passed class: " + entityClass.getName();
            throw new IllegalArgumentException(msg);
        }
    }

    @SuppressWarnings("unchecked")
    public List find(List primaryKeys) {
        return find(primaryKeys, LockModeType.NONE);
    }

    @SuppressWarnings({"unchecked"})
    public List find(List primaryKeys, LockModeType lockMode) {
        checkClosed();
        if (primaryKeys == null) {
            throw new IllegalArgumentException("passed list of primary keys is null");
        }

        if (!isTxnActive() && lockMode != LockModeType.NONE) {
            throw new TransactionRequiredException("if a LockModeType other than NONE is specified, a transaction must be active");
        }

        // NOTE: only type Long supported right now
        final LongArrayList loidsToRead = new LongArrayList();
        // idx is only used in the null-key message. It advances after each accepted key, so it
        // equals the position of the failing element: for [1L, null] it reports index 1.
        int idx = 0;
        for (Object primaryKey : primaryKeys) {
            if (primaryKey == null) {
                throw new IllegalArgumentException("passed primary key at index '" + idx + "' is null");
            }
            if (!(primaryKey instanceof Long)) {
                throw new IllegalArgumentException("passed primary key must be of type 'java.lang.Long'");
            }
            loidsToRead.add((Long) primaryKey);
            idx++;
        }

        // The boolean flag and the lock mode are passed straight through to GroupReadHelper, which
        // builds the resulting array.
        PersistenceCapable[] readEntities = (PersistenceCapable[]) GroupReadHelper.read(loidsToRead.toArray(), this, PersistenceCapable.class, true, lockMode);
        // Arrays.asList returns a fixed-size view of the array, so add and remove on the result
        // throw UnsupportedOperationException.
        return Arrays.asList(readEntities);
    }

    /**
     * Resolves the metadata by the entity name of the object's schema class. If there is none,
     * null is returned and the caller decides what that means.
     */
    public PersistenceCapable createObjectAndAddToCache(DatastoreObject dso, LockModeType lockMode) {
        ClassMetaData cmd = metaData.getClassByEntityName(dso.getSchemaClass().getName());
        if (cmd == null) {
            return null;
        }
        return createObjectAndAddToCache(dso, false, cmd, lockMode);
    }

    /**
     * Creates the entity through its metadata and links it, the loid and the datastore object
     * through a new state manager. sm.add receives the hollow flag and the lock mode; getReference
     * passes true, find passes false.
     */
    public PersistenceCapable createObjectAndAddToCache(DatastoreObject dso, boolean createAsHollow, ClassMetaData cmd, LockModeType lockMode) {
        PersistenceCapable pc = (PersistenceCapable) cmd.newInstance();

        long loid = dso.getLOID();
        StateManagerImpl sm = new StateManagerImpl(this, cmd, loid, dso.getDatastoreInfo(), pc);
        sm.setDatastoreObject(dso);
        sm.add(createAsHollow, lockMode);

        return pc;
    }

    /**
     * A flush outside a transaction fails in internalFlush with TransactionRequiredException.
     */
    public void flush() {
        checkClosed();
        internalFlush();
    }

    /**
     * Returns true only when post persist/update callbacks dirtied objects; endCalled loops on
     * that result. A call made while a flush is already running returns false at once, so a
     * callback that triggers a flush cannot recurse. An IllegalStateException or an
     * OptimisticLockException forces rollbackOnly; other exceptions leave the flag unchanged.
     */
    private boolean internalFlush() {
        if (inFlush) {
            return false;
        } else if (!isTxnActive()) {
            throw new TransactionRequiredException("transaction not active");
        }
        try {
            // Set inside the try, so the finally block resets it even when doFlush throws.
            inFlush = true;

            // false skips timestamp verification, which only the RESOURCE_LOCAL commit path
            // requests.
            Set<StateManagerImpl> dirtyByCallback = doFlush(false);
            // Runs only after all writes and callbacks succeed; when an exception is thrown, the
            // collected lists stay as they were.
            cache.clearAfterFlush();

            // Objects that callbacks changed during this flush are marked dirty again, so the next
            // round, driven by endCalled or a later flush, writes them.
            if (dirtyByCallback.size() > 0) {
                for (StateManagerImpl sm : dirtyByCallback) {
                    sm.markDirty();
                }
                return true;
            }

        } catch (IllegalStateException | OptimisticLockException exc) {
            markRollbackOnly();
            throw exc;
        } finally {
            inFlush = false;
        }
        return false;
    }

    /**
     * A new builder is returned on every call; builders are not cached.
     */
    public CriteriaBuilder getCriteriaBuilder() {
        checkClosed();
        return new BralevoCriteriaBuilder();
    }

    public Object getDelegate() {
        checkClosed();
        return null;
    }

    public BralevoEntityManagerFactoryImpl getEntityManagerFactory() {
        checkClosed();
        return factory;
    }

    public FlushModeType getFlushMode() {
        checkClosed();
        return flushMode;
    }

    /**
     * Needs an active transaction. Anything whose state manager is not a StateManagerImpl,
     * including a transient entity with no state manager, is reported as not an entity.
     */
    public LockModeType getLockMode(Object entity) {
        checkClosed();
        if (!isTxnActive()) {
            throw new TransactionRequiredException();
        } else if (entity instanceof PersistenceCapable) {
            StateManager sm = ((PersistenceCapable) entity)._vjpaGetStateManager();
            if (sm instanceof StateManagerImpl) {
                return ((StateManagerImpl) sm).getLockMode();
            } else {
                throw Exceptions.notAnEntity(entity);
            }
        } else {
            throw Exceptions.notAnEntity(entity);
        }
    }

    /**
     * Throws after the closed check, so a closed manager reports IllegalStateException first.
     */
    public Metamodel getMetamodel() {
        checkClosed();
        throw new NotImplementedException();
    }

    /**
     * Returns a copy, so callers cannot change this manager's properties through the result.
     * Unlike most methods, it also works after close.
     */
    public Map<String, Object> getProperties() {
        Map<String, Object> props = new Hashtable<String, Object>();
        props.putAll(properties);
        return props;
    }

    /**
     * Checks run in this order: key type (else branch), zero key, null class, then registered
     * entity class. On a cache miss, a hollow instance is built in the primary datastore without
     * any datastore read, so the loid's existence is not verified here.
     */
    public <T> T getReference(Class<T> entityClass, Object primaryKey) {
        checkClosed();
        if (primaryKey instanceof Long) {
            long loid = ((Long) primaryKey);
            if (loid == 0L) {
                throw new IllegalArgumentException("passed primary key must not be 0");
            }
            if (entityClass == null) {
                throw new IllegalArgumentException("passed entityClass is not a valid entity type");
            }
            ClassMetaData cmd = metaData.getClassByQualifiedName(entityClass.getName());
            if (cmd == null) {
                throw new IllegalArgumentException("passed entityClass is not a valid entity type");
            }
            PersistenceCapable entity = cache.get(loid);
            if (entity == null) {
                DatastoreObject dso = new DatastoreObject(loid);
                dso.setDatastoreInfo(dm.getPrimaryDatastoreInfo()); // the primary datastore is always used
                entity = createObjectAndAddToCache(dso, true, cmd, LockModeType.NONE);
            }
            return (T) entity;
        } else {
            throw new IllegalArgumentException("passed primary key must be of type 'java.lang.Long'");
        }
    }

    /**
     * A RESOURCE_LOCAL manager returns the same EntityTransaction instance on every call. There is
     * no closed check, so it stays available after close, for example to finish a pending commit.
     */
    public EntityTransaction getTransaction() {
        if (factory.getConfig().isJtaTransactions()) {
            throw new IllegalStateException("Can not be called on a JTA entity manager!");
        }
        return entityTransaction;
    }

    /**
     * Turns false as soon as close is called, even while the resource release is deferred until
     * the running transaction ends.
     */
    public boolean isOpen() {
        return !closed;
    }

    /**
     * Requires a JTA transaction on the current thread, since errorIfNoTxnActive is true.
     */
    public void joinTransaction() {
        checkClosed();
        if (!factory.getConfig().isJtaTransactions()) {
            throw new PersistenceException("Can not be called on a RESOURCE_LOCAL entity manager!");
        }
        internalJoinTransaction(true);
    }

    /**
     * Unlike isTxnActive, this treats STATUS_UNKNOWN as not completed, so a previous transaction
     * in that state still blocks joining a new one.
     */
    private static boolean notCompleted(Transaction txn) throws SystemException {
        int status = txn.getStatus();
        return status != Status.STATUS_COMMITTED
                && status != Status.STATUS_ROLLEDBACK;
    }

    /**
     * Binds this manager to the thread's JTA transaction. With errorIfNoTxnActive false, a missing
     * transaction is silently ignored. Joining the already bound transaction again is a no-op.
     * Switching away from a transaction that has not completed is refused.
     */
    void internalJoinTransaction(boolean errorIfNoTxnActive) {
        TransactionManager tm = factory.getTransactionManager();
        try {
            // only "join" transaction if different previous transaction
            Transaction txn = tm.getTransaction();
            if (txn == null) {
                if (errorIfNoTxnActive) {
                    throw new TransactionRequiredException("there is no currect active JTA transaction associated with this thread");
                } else {
                    return;
                }
            } else if (boundToTransaction == txn) {
                return;
            } else if (boundToTransaction != null && notCompleted(boundToTransaction)) {
                throw new PersistenceException("this entity manager is already bound to a different JTA transaction (status: " + boundToTransaction.getStatus() + ")");
            }
            // enlist the resources in the transaction
            for (XAResource xaRes : dm.getXAResources()) {
                txn.enlistResource(xaRes);
            }

            txn.registerSynchronization(new Synchronization() {

                // Runs after commit or rollback: it releases the XA resources and, if close was
                // called during the transaction, completes that close. By then isTxnActive sees a
                // finished status and lets doClose release everything.
                public void afterCompletion(int status) {
                    dm.closeXAResources();
                    if (closed) {
                        doClose();
                    }
                }

                public void beforeCompletion() {
                }
            });
            this.boundToTransaction = txn;
        } catch (TransactionRequiredException tExc) {
            throw tExc;
        } catch (Exception exc) {
            throw new PersistenceException("error while enlisting XAResource", exc);
        }
    }

    /**
     * Requires a nonzero id and an attached state manager. That test runs before the transaction
     * check, so a detached entity fails with IllegalArgumentException even when no transaction is
     * active.
     */
    public void lock(Object entity, LockModeType lockMode) {
        checkClosed();
        if (entity instanceof PersistenceCapable) {
            PersistenceCapable pc = (PersistenceCapable) entity;
            StateManager sm = pc._vjpaGetStateManager();
            if (pc._vjpaGetId() != 0L && sm != null && !sm.isDetached()) {
                if (!isTxnActive()) {
                    throw new TransactionRequiredException("an active transaction is required for the lock()-operation");
                }
                ((StateManagerImpl) sm).changeLockMode(lockMode, true);
            } else {
                throw new IllegalArgumentException("passed object is not a persistent entity or it is detached");
            }
        } else {
            throw Exceptions.notAnEntity(entity);
        }
    }

    public void lock(Object entity, LockModeType lockMode, Map<String, Object> properties) {
        // there are no properties which can be passed as of now
        lock(entity, lockMode);
    }

    /**
     * Calls {@link #merge(Object, MergeMode)} with {@link MergeMode#DEFAULT}.
     *
     * @see #merge(Object, MergeMode)
     */
    public <T> T merge(T entity) {
        return merge(entity, MergeMode.DEFAULT);
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalArgumentException if the passed parameter is null or not an entity or the entity is a removed
     * entity
     * @throws javax.persistence.TransactionRequiredException if the EntityManager has no transaction active or no
     * associated JTA transaction
     */
    public <T> T merge(T entity, MergeMode mergeMode) {
        return mergeInternal(entity, mergeMode, defaultDatabase);
    }

    /**
     * Calls {@link #merge(Database, Object, MergeMode)} with {@link MergeMode#DEFAULT}.
     *
     * @see #merge(Database, Object, MergeMode)
     */
    public <T> T merge(Database database, T entity) {
        return merge(database, entity, MergeMode.DEFAULT);
    }

    /**
     * The target database is resolved to a DatastoreInfo and passed to the shared merge path.
     */
    public <T> T merge(Database database, T entity, MergeMode mergeMode) {
        return mergeInternal(entity, mergeMode, getDatastoreInfoForDatabase(database));
    }

    /**
     * Checks run in this order: closed, active transaction, entity type, removed state. The
     * returned object is whatever CascadeOperation.merge produces, which need not be the instance
     * passed in.
     */
    private <T> T mergeInternal(T entity, MergeMode mergeMode, DatastoreInfo datastore) {
        checkClosed();
        if (!isTxnActive()) {
            throw new TransactionRequiredException("transaction not active");
        }

        ensureIsEntity(entity);

        PersistenceCapable pc = (PersistenceCapable) entity;
        StateManager sm = pc._vjpaGetStateManager();

        if (sm != null && sm.isRemoved()) {
            throw new IllegalArgumentException("passed object is a removed entity");
        }

        return (T) CascadeOperation.merge(this, (PersistenceCapable) entity, mergeMode, datastore);
    }

    /**
     * Throw the appropriate IllegalArgumentException if the passed object is not an entity.
     *
     * @throws IllegalArgumentException if the passed object is not an entity
     */
    private void ensureIsEntity(Object o) {
        if (!(o instanceof PersistenceCapable)) {
            if (o == null) {
                throw new IllegalArgumentException("Passed object is null");
            }
            String msg = "Passed object of class " + o.getClass().getName() + " is not persistence capable.";
            msg += " Make sure it is listed in persistence.xml, annotated as @Entity and that the class is enhanced";
            msg += ", either at build time or runtime.";
            throw new IllegalArgumentException(msg);
        }
        PersistenceCapable pc = (PersistenceCapable) o;
        if (metaData.getClassFromInstance(pc) == null) {
            throw new IllegalArgumentException("Passed object of class " + o.getClass().getName() + " is not registered as an entity");
        }
    }

    /**
     * Persists into defaultDatabase, which setDefaultDatabase can change.
     */
    public void persist(Object entity) {
        internalPersist(defaultDatabase, entity);
    }

    public void persist(Database database, Object entity) {
        internalPersist(getDatastoreInfoForDatabase(database), entity);
    }

    /**
     * Persist the object using the passed {@link DatastoreInfo}.
     */
    private void internalPersist(DatastoreInfo database, Object o) {
        checkClosed();

        ensureIsEntity(o);

        PersistenceCapable pc = (PersistenceCapable) o;
        ClassMetaData cmd = metaData.getClassFromInstance(pc);
        if (cmd == null) {
            throw new IllegalArgumentException("class '" + pc.getClass().getName() + "' is not registered in this persistence unit.");
        } else if (cmd.isMappedSuperclass()) {
            throw new PersistenceException("MappedSuperclasses cannot be stored directly (they are only meant to be inherited) : '" + cmd.getClassName() + "'");
        } else if (cmd.getUserSchemaClass().isVirtual(database)) {
            // ignore persist if class is virtual i.e. not mapped to the datastore in use.
            return;
        }

        // Without an active transaction, the datastore manager is given a temporary one so the
        // cascade has a transaction to work in.
        boolean tempTxnStarted = false;
        // ensure a transaction is active during the cascading persist
        if (!isTxnActive()) {
            dm.beginTransaction();
            tempTxnStarted = true;
        }
        try {
            StateManager sm = ((PersistenceCapable) o)._vjpaGetStateManager();
            // An already inserted object may only be persisted again into the same database; the
            // comparison uses DatastoreInfo.equals.
            if (sm != null && sm.isInserted() && !database.equals(sm.getDatastoreInfo())) {
                throw new PersistenceException("The passed object is assigned to a different database already.");
            }

            CascadeOperation.persist(this, (PersistenceCapable) o, database);
        } finally {
            if (tempTxnStarted) {
                // The temporary transaction is rolled back in the finally block, both after a
                // normal cascade and after an exception.
                dm.rollbackTransaction();
            }
        }
        // Does nothing when no transaction is active, which includes the case of a temporary
        // transaction just rolled back.
        flushIfThresholdReached();
    }

    /**
     * CascadeOperation calls this for each object it reaches. A new object goes through validation
     * and its pre-persist callbacks, and then gets a fresh loid, state manager and datastore
     * object in the given database. An already attached object goes straight to sm.persist, and a
     * detached one is rejected.
     */
    public void persistOneEntity(PersistenceCapable pc, int cascadeId, DatastoreInfo datastoreInfo) {
        StateManager sm = pc._vjpaGetStateManager();
        LifecycleCallback[] prePersistCallbacks;
        if (sm == null) {
            ClassMetaData cmd = metaData.getClassFromInstance(pc);
            if (cmd == null) {
                throw new IllegalArgumentException("class '" + pc.getClass().getName() + "' is not registered in this persistence unit.");
            } else if (cmd.isMappedSuperclass()) {
                throw new PersistenceException("MappedSuperclasses cannot be stored directly (they are only meant to be inherited) : '" + cmd.getClassName() + "'");
            } else if (cmd.getUserSchemaClass().isVirtual(datastoreInfo)) {
                // ignore persist if class is virtual i.e. not mapped to the datastore in use.
                return;
            }

            // The callbacks run before a loid is allocated, so a failing callback leaves no loid
            // or state manager behind. It also marks the transaction rollback-only if one is
            // active.
            prePersistCallbacks = cmd.getPrePersistCallbacks();
            if (prePersistCallbacks != null) {
                for (int i = 0; i < prePersistCallbacks.length; i++) {
                    try {
                        prePersistCallbacks[i].invoke(pc);
                    } catch (RuntimeException exc) {
                        if (isTxnActive()) {
                            markRollbackOnly();
                        }
                        throw exc;
                    }
                }
            }

            // create new state manager for transient object
            long loid = dm.getNewLoid(datastoreInfo);
            sm = new StateManagerImpl(this, cmd, loid, datastoreInfo, pc);
            // The final boolean argument is passed to getInstance as is, for the newly allocated
            // loid.
            DatastoreObject dso = cmd.getUserSchemaClass().getInstance(dm, datastoreInfo, loid, true);
            ((StateManagerImpl) sm).setDatastoreObject(dso);
        } else if (sm.isDetached()) {
            throw new IllegalArgumentException("passed object is detached");
        }

        sm.persist();
        // EMPTY_ID leaves the state manager's cascade id unchanged.
        if (cascadeId != CascadeOperationIdentifier.EMPTY_ID) {
            ((StateManagerImpl) sm).setCascadeId(cascadeId);
        }
    }

    public void refresh(Object entity) {
        refresh(entity, LockModeType.NONE, null);
    }

    public void refresh(Object entity, Map<String, Object> properties) {
        refresh(entity, LockModeType.NONE, properties);
    }

    public void refresh(Object entity, LockModeType lockMode) {
        refresh(entity, lockMode, null);
    }

    /**
     * Checks run in this order: closed, a transaction when locking is requested, the refreshable
     * state of the root entity. Related entities are then refreshed by the cascade.
     */
    public void refresh(Object entity, LockModeType lockMode, Map<String, Object> properties) {
        checkClosed();
        if (!isTxnActive() && lockMode != LockModeType.NONE) {
            throw new TransactionRequiredException("if a LockModeType other than NONE is specified, a transaction must be active");
        }
        ensureRefreshableEntity(entity);
        CascadeOperation.refresh(this, (PersistenceCapable) entity, lockMode);
    }

    /**
     * @throws IllegalArgumentException if the passed object is not a refreshable entity
     */
    public void ensureRefreshableEntity(Object entity) {
        ensureIsEntity(entity);
        PersistenceCapable pc = (PersistenceCapable) entity;
        checkContext(pc);
        StateManager sm = pc._vjpaGetStateManager();
        if (sm == null) {
            throw new IllegalArgumentException("passed object is not managed");
        } else if (sm.isRemoved()) {
            throw new IllegalArgumentException("passed object is removed");
        } else if (sm.isDetached()) {
            throw new IllegalArgumentException("passed object is detached");
        }
    }

    @SuppressWarnings({"unchecked"})
    public <T> void refresh(Collection<T> entities) {
        refresh(entities, LockModeType.NONE);
    }

    @SuppressWarnings({"unchecked"})
    public <T> void refresh(Collection<T> entities, LockModeType lockMode) {
        checkClosed();

        if (!isTxnActive() && lockMode != LockModeType.NONE) {
            throw new TransactionRequiredException("if a LockModeType other than NONE is specified, a transaction must be active");
        }

        // ensure that all objects are entities, if not, throw exception and do not load any entity
        for (T entity : entities) {
            ensureIsEntity(entity);
        }

        // The whole collection goes to the cascade in one call, after every element has been
        // checked.
        CascadeOperation.refreshAll(this, entities, lockMode);
    }

    /**
     * Expects an attached entity of this manager: a missing state manager leads to
     * NullPointerException here. The boolean result of sm.preRefresh goes back to the cascade
     * unchanged.
     */
    public boolean preRefreshOneEntity(PersistenceCapable pc, int cascadeId) {
        StateManagerImpl sm = (StateManagerImpl) pc._vjpaGetStateManager();
        if (sm.isRemoved()) {
            throw new PersistenceException("can not refresh a removed object: " + DatastoreLoid.asString(sm.loid));
        }
        return sm.preRefresh();
    }

    /**
     * Applies the lock mode after the refreshed state is loaded. EMPTY_ID keeps the existing
     * cascade id.
     */
    public void postRefreshOneEntity(PersistenceCapable pc, int cascadeId, LockModeType lockMode) {
        StateManagerImpl sm = (StateManagerImpl) pc._vjpaGetStateManager();
        sm.postRefresh(lockMode);
        if (cascadeId != CascadeOperationIdentifier.EMPTY_ID) {
            sm.setCascadeId(cascadeId);
        }
    }

    /**
     * No transaction check is made here. The threshold flush afterwards only runs when a
     * transaction is active.
     */
    public void remove(Object o) {
        checkClosed();

        ensureIsEntity(o);

        CascadeOperation.remove(this, (PersistenceCapable) o);
        flushIfThresholdReached();
    }

    /**
     * Called per object by the remove cascade. A transient or detached object with a positive id
     * is rejected, while one with id zero or less, never persisted, is silently skipped. An
     * attached object runs its pre-remove callbacks and is then marked removed.
     */
    public void removeOneEntity(PersistenceCapable pc, int cascadeId) {
        StateManager stateManager = pc._vjpaGetStateManager();
        if (stateManager == null || stateManager.isDetached()) {
            if (pc._vjpaGetId() > 0) {
                // if a detached or a transient object was given and !=0 then throw exception
                throw new IllegalArgumentException("passed object is detached");
            }
        } else {
            ClassMetaData cmd = ((StateManagerImpl) stateManager).getClassMetaData();
            final LifecycleCallback[] preRemoveCallbacks = cmd.getPreRemoveCallbacks();
            if (preRemoveCallbacks != null) {
                for (int i = 0; i < preRemoveCallbacks.length; i++) {
                    try {
                        preRemoveCallbacks[i].invoke(pc);
                    } catch (RuntimeException exc) {
                        if (isTxnActive()) {
                            markRollbackOnly();
                        }
                        throw exc;
                    }
                }
            }
            stateManager.remove();
            if (cascadeId != CascadeOperationIdentifier.EMPTY_ID) {
                ((StateManagerImpl) stateManager).setCascadeId(cascadeId);
            }
        }
    }

    /**
     * Registering this manager as the JTA listener is what routes endCalled, commitCalled and
     * rollbackCalled from the datastore manager back here.
     */
    void setDatastoreManager(DatastoreManager dm) {
        this.dm = dm;
        dm.setJTAListener(this);
        dm.setSchemaChangeListener(factory.getSchemaChangeListener());
    }

    public void setFlushMode(FlushModeType flushMode) {
        checkClosed();
        this.flushMode = flushMode;
    }

    /**
     * Add custom properties to this entity manager instance.
     */
    public void setProperty(String propertyName, Object value) {
        checkClosed();
        properties.put(propertyName, value);
    }

    /**
     * Only succeeds for a supertype of the runtime class, for example EntityManager or
     * BralevoEntityManager. Any other class throws PersistenceException.
     */
    public <T> T unwrap(Class<T> cls) {
        checkClosed();
        if (cls.isAssignableFrom(getClass())) {
            return (T) this;
        }
        throw new PersistenceException("unwrap to " + cls + " not supported");
    }

    /**
     * Works without the closed check, so it can run on an already closed manager. A rollback is
     * attempted only when the datastore manager has a transaction. The finally block closes
     * regardless of whether that rollback threw.
     */
    public void forceRollbackAndClose() {
        try {
            if (dm.isTransactionActive()) {
                dm.rollbackTransaction();
                cache.clearAfterRollback();
            }
        } finally {
            closed = true;
            rollbackOnly = false;
            cache.clearAfterClear();
            dm.close();
        }
    }

    /**
     * Asks the datastore manager rather than isTxnActive, so in JTA mode it depends on the
     * datastore's own transaction state.
     */
    public void setRollbackOnlyIfTransactionActive() {
        if (dm.isTransactionActive()) {
            markRollbackOnly();
        }
    }

    /**
     * A JTA entity manager marks its bound transaction, since only the RESOURCE_LOCAL commit
     * reads the rollbackOnly flag.
     */
    private void markRollbackOnly() {
        if (boundToTransaction == null) {
            rollbackOnly = true;
        } else {
            try {
                boundToTransaction.setRollbackOnly();
            } catch (SystemException exc) {
                throw new PersistenceException(exc);
            }
        }
    }

    /**
     * The persist cascade runs first, so that new objects reachable from inserted or dirty ones
     * join the inserted list before doUpdates reads it. Writes come before deletes, and timestamp
     * verification runs last and only when requested. The returned set holds the state managers
     * dirtied by post-persist or post-update callbacks.
     */
    private Set<StateManagerImpl> doFlush(boolean doAdditionalTimestampVerifications) {
        CascadeOperation.persistOnFlush(this, cache.getInsertedObjects(), cache.getDirtyObjects(), defaultDatabase);
        Set<StateManagerImpl> dirtyByCallback = new HashSet<StateManagerImpl>();
        doUpdates(dirtyByCallback);
        doDeletes();
        if (doAdditionalTimestampVerifications) {
            // only requested during commit
            doAdditionalTimestampVerifications();
        }
        return dirtyByCallback;
    }

    /**
     * Collects the datastore objects of every entity in the to-be-verified set and checks their
     * timestamps in one group call under RLOCK. Because no array is passed to
     * processGroupOperationResult, a failure is thrown at once.
     */
    private void doAdditionalTimestampVerifications() {
        Set<PersistenceCapable> toVerify = cache.getToBeVerifiedObjects();
        DatastoreObject[] dsos;
        if (toVerify.size() > 0) {
            dsos = new DatastoreObject[toVerify.size()];
            Iterator<PersistenceCapable> iter = toVerify.iterator();
            int i = 0;
            while (iter.hasNext()) {
                PersistenceCapable pc = iter.next();
                StateManagerImpl sm = (StateManagerImpl) pc._vjpaGetStateManager();
                dsos[i++] = sm.getDatastoreObject();
            }
            GroupOperationResult result = dm.groupCheckTimestamps(dsos, DataStoreLockMode.RLOCK);
            processGroupOperationResult("VERIFY", result, null, false);
        }
    }

    /**
     * Inserts fill slots 0 to numInserts-1 of the combined arrays, and updates follow. With 2
     * inserts and 3 updates, both arrays have length 5 and the updates sit at indexes 2 to 4. The
     * two arrays stay index-aligned throughout.
     */
    private void doUpdates(Set<StateManagerImpl> dirtyByCallback) {
        List<PersistenceCapable> inserts = cache.getInsertedObjects();
        List<PersistenceCapable> updates = cache.getDirtyObjects();
        final int numInserts = inserts.size();
        final int numUpdates = updates.size();
        DatastoreObject[] dsosToPersist = new DatastoreObject[inserts.size() + updates.size()];
        PersistenceCapable[] pcsToPersist = new PersistenceCapable[inserts.size() + updates.size()];
        // collect DSOs of inserted objects
        for (int i = 0; i < numInserts; i++) {
            PersistenceCapable pc = inserts.get(i);
            StateManagerImpl sm = (StateManagerImpl) pc._vjpaGetStateManager();
            DatastoreObject dso = sm.getDatastoreObject();
            // A reinserted entity's datastore object is flagged new and not deleted again, so it
            // is written as an insert.
            if (sm.isReinserted()) {
                dso.setIsNew(true);
                dso.setIsDeleted(false);
            }
            dsosToPersist[i] = dso;
            pcsToPersist[i] = pc;
            // Runs after the flags are set, copying the entity's current field values into the
            // datastore object.
            sm.fillDatastoreObject();
        }

        // collect DSOs of updated objects and invoke pre update callbacks
        for (int i = 0; i < numUpdates; i++) {
            PersistenceCapable pc = updates.get(i);
            StateManagerImpl sm = (StateManagerImpl) pc._vjpaGetStateManager();
            dsosToPersist[numInserts + i] = sm.getDatastoreObject();
            pcsToPersist[numInserts + i] = pc;
            // Pre-update callbacks run before fillDatastoreObject, so field changes they make are
            // included in the write.
            final LifecycleCallback[] preUpdateCallbacks = sm.getClassMetaData().getPreUpdateCallbacks();
            if (preUpdateCallbacks != null) {
                for (int j = 0; j < preUpdateCallbacks.length; j++) {
                    try {
                        preUpdateCallbacks[j].invoke(pc);
                    } catch (RuntimeException exc) {
                        if (isTxnActive()) {
                            markRollbackOnly();
                        }
                        throw exc;
                    }
                }
            }
            sm.fillDatastoreObject();
        }
        PersistenceException pendingExc = null;
        if (dsosToPersist.length > 0) {
            // increment the timestamps of all DSOs before writing
            for (int i = 0; i < dsosToPersist.length; i++) {
                dsosToPersist[i].incrementTimestamp();
            }
            try {
                GroupOperationResult res = dm.groupWriteObjects(dsosToPersist, (short) 4);
                // Because the array is passed in, failures come back as a pending exception and
                // the failed slots of dsosToPersist are set to null rather than the method
                // throwing.
                pendingExc = processGroupOperationResult("WRITE", res, dsosToPersist, false);
            } catch (DatastoreException exc) {
                // revert the timestamps of all DSOs
                for (int i = 0; i < dsosToPersist.length; i++) {
                    dsosToPersist[i].decrementTimestamp();
                }
                throw Exceptions.wrap(exc);
            }
        }
        // set isNew to false for successfully inserts
        for (int i = 0; i < numInserts; i++) {
            if (dsosToPersist[i] != null) {
                dsosToPersist[i].setIsNew(false);
            }
        }
        // update version and lock mode of the successfully written entities
        for (int i = 0; i < dsosToPersist.length; i++) {
            // Each successfully written entity takes the new timestamp as its version and is held
            // at PESSIMISTIC_WRITE for the rest of the transaction.
            if (dsosToPersist[i] != null) {
                int timestamp = dsosToPersist[i].getTimestamp();
                pcsToPersist[i]._vjpaSetVersion(timestamp);
                ((StateManagerImpl) pcsToPersist[i]._vjpaGetStateManager()).setLockMode(LockModeType.PESSIMISTIC_WRITE);
            }
        }

        // invoke post persist/update callbacks
        for (int i = 0; i < pcsToPersist.length; i++) {
            final LifecycleCallback[] callbacks;
            // The index decides the callback type: slots below numInserts get post-persist, the
            // rest post-update.
            if (i < numInserts) {
                callbacks = ((StateManagerImpl) pcsToPersist[i]._vjpaGetStateManager()).getClassMetaData().getPostPersistCallbacks();
            } else {
                callbacks = ((StateManagerImpl) pcsToPersist[i]._vjpaGetStateManager()).getClassMetaData().getPostUpdateCallbacks();
            }
            if (callbacks != null) {
                for (int j = 0; j < callbacks.length; j++) {
                    try {
                        if (pcsToPersist[i]._vjpaGetIntercept() == 0) {
                            // set default interception for the object being flushed
                            pcsToPersist[i]._vjpaSetIntercept((byte) -1);
                        }
                        ((StateManagerImpl) pcsToPersist[i]._vjpaGetStateManager()).setDirtyObjectCollector(dirtyByCallback);
                        callbacks[j].invoke(pcsToPersist[i]);
                    } catch (RuntimeException exc) {
                        if (isTxnActive()) {
                            markRollbackOnly();
                        }
                        throw exc;
                    } finally {
                        ((StateManagerImpl) pcsToPersist[i]._vjpaGetStateManager()).setDirtyObjectCollector(null);
                    }
                }
            }
        }
        // Deferring the write failure until here means post callbacks have run for all collected
        // entities before the OptimisticLockException reaches the caller.
        if (pendingExc != null) {
            // throw pending exception after the callbacks have been invoked
            throw pendingExc;
        }
    }

    /**
     * @return null if no exception otherwise the exception which should be thrown
     */
    private PersistenceException processGroupOperationResult(String msg, GroupOperationResult res, DatastoreObject[] dsos, boolean ignoreNotFounds) {
        if (res != null && (res.objects != null || res.uniqueIndexViolations != null || !ignoreNotFounds)) {
            StringBuilder sb = new StringBuilder("error during " + msg + " operation:\n");
            boolean extraLineFeed = false;
            if (!ignoreNotFounds && res.objectsNotFound != null && res.objectsNotFound.length > 0) {
                sb.append("The following object(s) could not be found: ");
                for (int i = 0; i < res.objectsNotFound.length; i++) {
                    sb.append(DatastoreLoid.asString(res.objectsNotFound[i])).append(',');
                }
                // Drops the comma left after the last loid.
                sb.deleteCharAt(sb.length() - 1);
                extraLineFeed = true;
            }
            if (res.objects != null && res.objects.length > 0) {
                if (extraLineFeed) {
                    sb.append("\n");
                }
                sb.append("The following object(s) failed timestamp verification: ");
                for (int i = 0; i < res.objects.length; i++) {
                    sb.append(DatastoreLoid.asString(res.objects[i])).append(',');
                }
                sb.deleteCharAt(sb.length() - 1);
                extraLineFeed = true;
            }
            if (res.uniqueIndexViolations != null && res.uniqueIndexViolations.length > 0) {
                if (extraLineFeed) {
                    sb.append("\n");
                }
                sb.append("The following object(s) caused uniqe index violations: ");
                for (int i = 0; i < res.uniqueIndexViolations.length; i++) {
                    sb.append(DatastoreLoid.asString(res.uniqueIndexViolations[i])).append(',');
                }
                sb.deleteCharAt(sb.length() - 1);
            }

            if (dsos != null) {
                // reset the DSOs of the failed objects to null
                HashSet<Long> failedObjs = new HashSet<Long>();
                if (res.objects != null) {
                    for (Long id : res.objects) {
                        failedObjs.add(id);
                    }
                }
                if (res.objectsNotFound != null) {
                    for (Long id : res.objectsNotFound) {
                        failedObjs.add(id);
                    }
                }
                if (res.uniqueIndexViolations != null) {
                    for (Long id : res.uniqueIndexViolations) {
                        failedObjs.add(id);
                    }
                }
                for (int i = 0; i < dsos.length; i++) {
                    // Assumes every slot is still non-null; the caller passes a freshly filled
                    // array.
                    if (failedObjs.contains(dsos[i].getLOID())) {
                        dsos[i] = null;
                    }
                }
                return new OptimisticLockException(sb.toString());
            } else {
                throw new OptimisticLockException(sb.toString());
            }
        }
        return null;
    }

    /**
     * Removed entities are copied to an array, their datastore objects are marked deleted, and all
     * are deleted in one group call. Post-remove callbacks then run for each entity after a
     * successful delete.
     */
    private void doDeletes() {
        PersistenceCapable[] toRemove = cache.getRemovedObjects().toArray(
                new PersistenceCapable[cache.getRemovedObjects().size()]);
        DatastoreObject[] toRemoveDsos = new DatastoreObject[toRemove.length];
        if (toRemoveDsos.length > 0) {
            for (int i = 0; i < toRemove.length; i++) {
                // mark the DSO as deleted
                StateManagerImpl sm = (StateManagerImpl) toRemove[i]._vjpaGetStateManager();
                DatastoreObject dso = sm.getDatastoreObject();
                toRemoveDsos[i] = dso;
                dso.setIsDeleted(true);
            }
            try {
                GroupOperationResult res = dm.groupDeleteObjects(toRemoveDsos, (short) 4);
                // Not-founds are ignored for deletes, so an object already gone from the datastore
                // does not fail the flush.
                processGroupOperationResult("DELETE", res, null, true);
            } catch (DatastoreException exc) {
                throw Exceptions.wrap(exc);
            }
            for (int i = 0; i < toRemove.length; i++) {
                final LifecycleCallback[] callbacks = ((StateManagerImpl) toRemove[i]._vjpaGetStateManager()).getClassMetaData().getPostRemoveCallbacks();
                if (callbacks != null) {
                    for (int j = 0; j < callbacks.length; j++) {
                        try {
                            callbacks[j].invoke(toRemove[i]);
                        } catch (RuntimeException exc) {
                            if (isTxnActive()) {
                                markRollbackOnly();
                            }
                            throw exc;
                        }
                    }
                }
            }
        }
    }

    // InternalEntityManager methods

    public DatastoreManager getDatastoreManager() {
        return dm;
    }

    /**
     * A transient object throws, while a detached one is ignored without error.
     */
    public void markDirty(Object entity) {
        checkClosed();
        ensureIsEntity(entity);
        PersistenceCapable pc = (PersistenceCapable) entity;
        StateManager sm = pc._vjpaGetStateManager();
        if (sm == null) {
            throw new IllegalArgumentException("passed object is not persistent");
        }
        if (sm.isDetached()) {
            // ignore as object is detached
            return;
        }
        ((StateManagerImpl) sm).markDirty();
    }

    public LoidToObjectMap getCache() {
        return cache;
    }

    /**
     * Calls the public flush, which checks the closed state again. With a threshold of 500, the
     * call made once the cache holds 500 or more modified objects flushes them.
     */
    public void flushIfThresholdReached() {
        if (!isTxnActive()) return;
        if (flushThreshold > 0 && cache.getNumModifiedObjects() >= flushThreshold) {
            flush();
        }
    }

    public MetaData getMetaData_TestingOnly() {
        return metaData;
    }

    public int getFlushThreshold() {
        return flushThreshold;
    }

    /**
     * Zero or a negative value turns off automatic flushing for this manager.
     */
    public void setFlushThreshold(int threshold) {
        checkClosed();
        flushThreshold = threshold;
    }

    /**
     * Affects persists, merges and transaction begins that happen later; entities already stored
     * stay in their database.
     */
    public void setDefaultDatabase(Database database) {
        checkClosed();
        defaultDatabase = getDatastoreInfoForDatabase(database);
    }

    /**
     * The answer comes from the datastore object's own DatastoreInfo, not from defaultDatabase, so
     * it shows where the entity actually lives.
     */
    public Database getDatabase(Object entity) {
        checkClosed();
        ensureIsEntity(entity);
        PersistenceCapable pc = (PersistenceCapable) entity;
        StateManager sm = pc._vjpaGetStateManager();
        if (sm == null || sm.isDetached()) {
            throw new IllegalArgumentException("passed object is not persistent");
        }
        if (sm.isRemoved()) {
            throw new IllegalArgumentException("passed object is a removed entity");
        }

        return (Database) ((StateManagerImpl) sm).getDatastoreObject().getDatastoreInfo().getDatabase();
    }

    /**
     * Converts the stored DatastoreInfo back to a Database with a cast; there is no closed check.
     */
    public Database getDefaultDatabase() {
        return (Database) defaultDatabase.getDatabase();
    }

    /**
     * Builds a new array, so changing the result does not change the stored query databases.
     */
    public Database[] getDefaultQueryDatabases() {
        Database[] databases = new Database[defaultQueryDatabases.length];
        for (int i = 0; i < databases.length; i++) {
            DatastoreInfo d = defaultQueryDatabases[i];
            databases[i] = (Database) d.getDatabase();
        }
        return databases;
    }

    /**
     * Replaces the whole list; queries created afterwards see the new databases.
     */
    public void setDefaultQueryDatabases(Database[] databases) {
        checkClosed();
        defaultQueryDatabases = getDatastoreInfoForDatabases(databases);
    }

    /**
     * Called by the datastore manager as this manager's JTA listener. It keeps flushing while a
     * round reports objects dirtied by post callbacks, so changes made in one round's callbacks
     * are written in the next.
     */
    public void endCalled() {
        while (internalFlush()) {
            //intential
        }
    }

    /**
     * Discards the cached state of the rolled-back JTA transaction.
     */
    public void rollbackCalled() {
        cache.clearAfterRollback();
    }

    /**
     * Applies the cache reset that follows a successful JTA commit.
     */
    public void commitCalled() {
        cache.clearAfterCommit();
    }

    /**
     * Implementation of javax.persistence.EntityTransaction which has a 1:1 mapping with the
     * RESOURCE_LOCAL entity manger.
     */
    private final class BralevoEntityTransaction implements EntityTransaction {

        /**
         * The factory's reinit read lock is held only while the transaction begins, so a schema
         * reinit cannot run in the middle. On SchemaChangeException the lock is already released:
         * the factory reinitializes and begin retries itself, and a failed reinit ends in
         * PersistenceException.
         */
        public void begin() {
            if (dm.isTransactionActive()) {
                throw new IllegalStateException("transaction already active");
            }
            try {
                factory.getReinitLock().readLock().lock();
                try {
                    dm.beginTransaction(defaultDatabase);
                } finally {
                    factory.getReinitLock().readLock().unlock();
                }
            } catch (SchemaChangeException sex) {
                boolean success = factory.reinit();
                if (!success)
                    throw new PersistenceException(sex);
                this.begin();
            } catch (DatastoreException exc) {
                // the connection allocation failure is only recognizable by the exception message
                if (exc.getMessage().contains("CANT_ALLOCATE_CONNECTION")) {
                    throw new PersistenceException("Could not allocate connection," +
                            " check setting of \'" + ConfigurationProperties.CONNECTION_POOL_SIZE.propertyName() +
                            "\' and/or proper closing of transactions.");
                }
                throw Exceptions.wrap(exc);
            }
        }

        /**
         * With rollbackOnly set, it rolls back, clears the cache and throws RollbackException,
         * attaching the rollback's exception if one occurred. Otherwise it flushes with timestamp
         * verification until no callback dirties objects, rolls back on any flush failure, and
         * then commits. The finally block finishes a deferred close and resets rollbackOnly on
         * every path.
         */
        public void commit() {
            if (!dm.isTransactionActive()) {
                throw new IllegalStateException("transaction not active");
            }

            try {
                if (rollbackOnly) {
                    Exception caughtFromRollback = null;
                    try {
                        dm.rollbackTransaction();
                    } catch (Exception excInRollback) {
                        caughtFromRollback = excInRollback;
                    }
                    cache.clearAfterRollback();
                    if (caughtFromRollback == null) {
                        throw new RollbackException("'rollbackOnly' had been set");
                    } else {
                        throw new RollbackException("'rollbackOnly' had been set, rollback has been attempted, but might have failed", caughtFromRollback);
                    }
                } else {
                    try {
                        Set<StateManagerImpl> dirtyByCallback;
                        do {
                            // repeated so that the post persist/update callbacks of objects which were marked as dirty
                            // by post persist/update callbacks of other objects are invoked as well
                            dirtyByCallback = doFlush(true);
                            // From the second round on, only the objects dirtied by callbacks are
                            // written. The other collected lists are emptied so earlier inserts,
                            // deletes and verifications are not repeated.
                            if (dirtyByCallback.size() > 0) {
                                // clear collected objects
                                cache.getInsertedObjects().clear();
                                cache.getRemovedObjects().clear();
                                cache.getToBeVerifiedObjects().clear();
                                cache.getDirtyObjects().clear();
                                // add objects which were marked as dirty in post persist/update callbacks
                                for (StateManagerImpl sm : dirtyByCallback) {
                                    cache.getDirtyObjects().add(sm.getPersistenceCapable());
                                }
                            }
                        } while (dirtyByCallback.size() > 0);
                    } catch (Exception exc) {
                        Exception caughtFromRollback = null;
                        try {
                            dm.rollbackTransaction();
                        } catch (Exception excInRollback) {
                            caughtFromRollback = excInRollback;
                        }
                        cache.clearAfterRollback();
                        if (caughtFromRollback == null) {
                            throw new RollbackException("flush failed, transaction has been rolled back", exc);
                        } else {
                            throw new RollbackException("flush failed, rollback has been attempted, but might have failed" + ":" + caughtFromRollback.getMessage(), exc);
                        }
                    }
                    try {
                        // Runs only after every flush round has succeeded.
                        internalCommit();
                    } catch (Exception exc) {
                        // only the cache is cleared here, internalCommit() rolls back itself if required
                        cache.clearAfterRollback();
                        throw Exceptions.wrap(exc);
                    }
                    cache.clearAfterCommit();
                }
            } finally {
                // A close called during the transaction is completed here, now that isTxnActive
                // reports false.
                if (closed) {
                    doClose();
                }
                rollbackOnly = false;
            }
        }

        /**
         * Passes the DatastoreException on unchanged, and commit wraps it for the caller.
         */
        private void internalCommit() {
            try {
                dm.commitTransaction();
            } catch (DatastoreException exc) {
                // ensure transaction is fully ended when a rollback is needed
                if (exc.getActionNeeded() == 1) {
                    dm.rollbackTransaction();
                }
                // rethrow exception to inform the user
                throw exc;
            }
        }

        /**
         * Returns the flag without checking that a transaction is active.
         */
        public boolean getRollbackOnly() {
            return rollbackOnly;
        }

        public boolean isActive() {
            return dm.isTransactionActive();
        }

        /**
         * The rollback happens first and the cache reset only after it. The finally block still
         * completes a deferred close and clears rollbackOnly if the rollback throws.
         */
        public void rollback() {
            if (!dm.isTransactionActive()) {
                throw new IllegalStateException("transaction not active");
            }
            try {
                dm.rollbackTransaction();
                cache.clearAfterRollback();
            } finally {
                if (closed) {
                    doClose();
                }
                rollbackOnly = false;
            }
        }

        /**
         * Takes effect at the next commit, which then rolls back. The flag is reset at the end of
         * every commit or rollback.
         */
        public void setRollbackOnly() {
            if (!dm.isTransactionActive()) {
                throw new IllegalStateException("transaction not active");
            }
            rollbackOnly = true;
        }
    }

    /**
     * Reads the setting from the factory configuration on each call.
     */
    public boolean isRuntimeLooseSchemaMappingEnabled() {
        return factory.getConfig().getLooseSchemaMode().enabled();
    }
}
