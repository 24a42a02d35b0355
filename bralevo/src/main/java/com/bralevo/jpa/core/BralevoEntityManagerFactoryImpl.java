/*
 * Builds and runs the JPA entity manager factory: the constructor reads the persistence unit
 * configuration, opens a DatastoreManagerFactory, loads schema metadata and, for JTA, publishes
 * connection details in JNDI. Each EntityManager it hands out gets a DatastoreManager from that
 * factory, wrapped in an optional L2 cache layer and a schema-reload proxy. The EntityManager is
 * kept in openedEntityManagers, which is guarded by the monitor of this object. In runtime loose
 * schema mode, the SchemaChangeListener ties transaction begins to a read lock, and reinit takes
 * the write lock to swap in a fresh factory and metadata. It then rewires every open EntityManager
 * and lets the listener save and restart in-flight XA branches around the reload.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.Database;
import com.bralevo.jpa.BralevoEntityManagerFactory;
import com.bralevo.jpa.core.config.Configuration;
import com.bralevo.jpa.core.config.ConfigurationParser;
import com.bralevo.jpa.core.exceptions.Exceptions;
import com.bralevo.jpa.core.exceptions.NotSupportedException;
import com.bralevo.jpa.core.exceptions.UserNotFoundException;
import com.bralevo.jpa.criteria.BralevoCriteriaBuilder;
import com.bralevo.jpa.metadata.MetaData;
import com.bralevo.jpa.metadata.reader.xml.BralevoPersistenceUnitInfo;
import com.bralevo.odbms.CachingDatastoreManager;
import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatastoreErrorCodes;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.DatastoreManagerFactory;
import com.bralevo.odbms.SchemaChangeException;
import com.bralevo.odbms.SchemaChangeListener;
import com.bralevo.odbms.TestableDatastoreManager;
import com.bralevo.odbms.XAResourceImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.Cache;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.metamodel.Metamodel;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a JPA BralevoEntityManagerFactory.
 */
public class BralevoEntityManagerFactoryImpl implements BralevoEntityManagerFactory {

    /**
     * Upper bound on reload rounds in reinit; each round that fails with a SchemaChangeException
     * cause counts as one attempt.
     */
    private static final int NUMBER_OF_REINIT_ATTEMPTS = 10;
    static final String CLOSED_MSG = "EntityManagerFactory is already closed.";

    /** This is the JNDI name we create for each connection */
    private static final String JPA_JNDI_CONNECTION_NAME_PREFIX = "java:/versantjpa/";

    /**
     * Package-visible so collaborators such as BralevoQueryContextImpl can read settings through
     * em.factory.config.
     */
    Configuration config;

    /**
     * Replaced by reloadDatastoreManagerFactory during a runtime schema reload, so callers must
     * not hold on to an earlier instance.
     */
    private DatastoreManagerFactory dmf;
    private PersistenceUnitUtil persistenceUnitUtil;
    /**
     * Set once by close and never reset; createEntityManager and the checkIfClosed guards read it.
     */
    private boolean closed = false;

    /**
     * Every live EntityManager created here; adds, removes, iteration in close and rewiring in
     * reloadDatastoreManagerFactory all happen under synchronized(this).
     */
    HashSet<BralevoEntityManagerImpl> openedEntityManagers = new HashSet<BralevoEntityManagerImpl>();

    /** Reference to the active TransactionManager */
    TransactionManager transactionManager;

    /**
     * Serializes schema reloads so that concurrent reinit calls do at most one reload per observed
     * reinitCount.
     */
    private final Object reloadLock = new Object();
    /**
     * Transaction begins hold the read lock, through the listener's preBegin/postBegin, and a
     * reload holds the write lock, so no transaction can start while the factory is being swapped.
     */
    private final ReentrantReadWriteLock reinitLock = new ReentrantReadWriteLock();
    /**
     * Bumped once per successful reload; volatile so the unlocked read in reinit sees the latest
     * value before it competes for reloadLock.
     */
    private volatile int reinitCount = 0;

    private MetaData metaData;
    private final SchemaLoader schemaLoader;
    private final SchemaChangeListener schemaChangeListener;

    // State used to restore active EntityManagers in case of RuntimeSchemaUpgrade while
    // they are actively enlisted into a transaction.
    private List<XAResourceImpl> activeXARes = new ArrayList<XAResourceImpl>();
    /**
     * Parallel to activeXARes: the Xid at index i is the active branch of the XAResource at index
     * i, and restoreXAResources relies on that pairing.
     */
    private List<Xid> activeXids = new ArrayList<Xid>();

    /**
     * Also used in the constructor before any datastore resource exists, to log the runtime
     * environment.
     */
    private final Logger logger = LoggerFactory.getLogger(
            BralevoEntityManagerFactoryImpl.class);

    /** L2-cache, only set when the prototype level 2 cache is configured */
    private BralevoInternalCache cache;

    /**
     * On any failure the constructor closes whatever DatastoreManagerFactory was already opened,
     * then rethrows a wrapped exception, so a half-built factory holds no connections.
     */
    public BralevoEntityManagerFactoryImpl(BralevoPersistenceUnitInfo info,
            Map<String, String> propsOverride, boolean inContainer) {
        logger.info("Bralevo JPA - Copyright 2012 Example Corp.");
        logger.info("Java Version {} ({})", System.getProperty("java.version"),
                System.getProperty("java.vendor"));
        logger.info("Operation system {} Version {} ({})", new Object[]{
                System.getProperty("os.name"), System.getProperty("os.version"),
                System.getProperty("os.arch")});
        logger.info("Are we running in a container? {}", inContainer
                ? "Yes (JEE)" : "No (JSE)");

        // Runs before any configuration or connection work, so a conflicting API on the classpath
        // fails fast with nothing to clean up.
        throwIfJdoIsInClasspath(info.getClassLoader());
        try {
            final MetadataController controller = new MetadataController(info, propsOverride);
            this.config = controller.getConfig();
            // When the unit does not state its transaction type, JTA is chosen exactly when
            // running inside a container; for example, a Java SE caller with no setting gets
            // resource-local transactions.
            if (this.config.isJtaTransactionsDefaulted()) {
                this.config.setJtaTransactions(inContainer);
            }
            logger.info("{}", config);

            // The generic loader receives this factory as well as the controller; the concurrent
            // loader needs only the controller.
            if (config.isGenericAccess())
                this.schemaLoader = new GenericSchemaLoader(controller, this);
            else
                this.schemaLoader = new ConcurrentSchemaLoader(controller);
            // The datastore factory must exist before metadata is loaded, because
            // schemaLoader.load reads the schema through it.
            this.dmf = SchemaLoaderUtil.createDatastoreManagerFactory(config);
            this.metaData = schemaLoader.load(dmf);
            this.persistenceUnitUtil = new BralevoPersistenceUnitUtil(metaData);
            // The datastore layer calls this listener: preBegin and postBegin bracket each
            // transaction begin with the read side of reinitLock, and the remaining callbacks
            // delegate to the reload and XA save/restore methods below.
            this.schemaChangeListener = new SchemaChangeListener() {
                @Override
                public final void preBegin() {
                    getReinitLock().readLock().lock();
                }

                @Override
                public final void postBegin() {
                    getReinitLock().readLock().unlock();
                }

                @Override
                public final boolean reinit() {
                    return BralevoEntityManagerFactoryImpl.this.reinit();
                }

                @Override
                public final void saveXAResources(XAResource xaRes) {
                    BralevoEntityManagerFactoryImpl.this.saveXAResources(xaRes);
                }

                @Override
                public final void restoreXAResources() throws XAException {
                    BralevoEntityManagerFactoryImpl.this.restoreXAResources();
                }
            };

            // The L2 cache exists only for the "prototype" setting; otherwise cache stays null,
            // wrap skips the caching layer and getCache returns null.
            if (config.getLevel2Cache().equals("prototype"))
                cache = new SimpleCache(100, this);

            // For JTA the connection details must be in JNDI, registered by
            // registerConnectionsWithJNDI, before any EntityManager is handed out.
            if (config.isJtaTransactions())
                registerConnectionsWithJNDI(info.getPersistenceUnitName(), config);

        } catch (DatastoreException e) {
            cleanUp();
            // A login rejected because the user is not in the database's user list becomes a
            // UserNotFoundException naming the candidate users; any other datastore error is
            // wrapped with the unit name.
            if (e.getDatastoreErrorCode() == DatastoreErrorCodes.SM_NOT_IN_USER_LIST) {
                throw userNotFoundException(e, info.getPersistenceUnitName());
            } else
                throw Exceptions.wrap(e, null, info.getPersistenceUnitName());
        } catch (Exception exc) {
            cleanUp();
            throw Exceptions.wrap(exc);
        }
    }

    /**
     * Returns false without doing anything unless loose schema mode is runtime. Otherwise it
     * returns true once the schema has been reloaded here or by another thread, retrying while
     * reloads fail because of further schema changes. Other persistence errors propagate at once.
     */
    protected boolean reinit() {
        if (!config.getLooseSchemaMode().runtime())
            return false;
        int i = 0;
        SchemaChangeException last = null;
        while (i < NUMBER_OF_REINIT_ATTEMPTS) {
            try {
                // Read before taking reloadLock: if another thread finished a reload while this
                // one waited, the counter differs and the fresh schema is reused instead of
                // reloading twice.
                int localReinitCount = reinitCount;
                synchronized (reloadLock) {
                    // Check if somebody else did it
                    if (localReinitCount != reinitCount)
                        return true;

                    // Waits until every transaction begin that holds the read lock has finished,
                    // then blocks new begins until the swap is done.
                    reinitLock.writeLock().lock(); // Stop all running executions
                    try {
                        reloadDatastoreManagerFactory();
                        reinitCount++;
                    } finally {
                        reinitLock.writeLock().unlock();
                    }
                }
                return true; // Schema reloaded
            } catch (PersistenceException e) {
                if (e.getCause() instanceof SchemaChangeException)
                    last = (SchemaChangeException) e.getCause();
                else
                    throw e;
            }
            // Try Again
            i++;
        }
        // We run out of attempts
        throw new PersistenceException(
                "Could not load new schema after 10 attempts due to too many sequential" +
                        " schema changes.", last);
    }

    /**
     * Collect all active XAResources and save the active Xids
     *
     * @param xaResReason The active XAResource that triggered the error and will be
     *        already closed
     */
    protected void saveXAResources(XAResource xaResReason) {
        // The triggering resource's coordinator lists every XAResource in the same global
        // transaction; only the other ones are recorded, because the trigger is already closed.
        XAResourceImpl[] xaResources = (XAResourceImpl[])
                ((XAResourceImpl) xaResReason).getCoordinator().getXAResources();
        for (XAResourceImpl xaRes : xaResources) {
            if (xaRes != xaResReason) {
                Xid xid = xaRes.getActiveBranch();
                // Resources with no active branch are skipped, so only branches that
                // restoreXAResources must start again are stored.
                if (xid != null) {
                    activeXARes.add(xaRes);
                    activeXids.add(xid);
                }
            }
        }
    }

    /**
     * Restore all XAResources to the correct active State.
     */
    protected void restoreXAResources() throws XAException {
        // Each saved resource is restarted on its own saved Xid with TMNOFLAGS; the lists are
        // cleared only after all starts succeed, so a failure leaves the remaining pairs recorded.
        for (int i = 0; i < activeXARes.size(); i++) {
            XAResourceImpl xaRes = activeXARes.get(i);
            Xid xid = activeXids.get(i);
            try {
                xaRes.start(xid, XAResource.TMNOFLAGS);
            } catch (XAException e) {
                throw e;
            }
        }
        activeXARes.clear();
        activeXids.clear();
    }

    /**
     * Order matters: the old factory is closed, then a new one is created, then metadata is
     * reloaded from it. Only after that does each open EntityManager get a new wrapped
     * DatastoreManager. On any failure the current factory is closed and the error is rethrown as
     * a PersistenceException.
     */
    protected void reloadDatastoreManagerFactory() {
        try {
            dmf.close();
            dmf = SchemaLoaderUtil.createDatastoreManagerFactory(config);
            metaData = schemaLoader.load(dmf);
            // Holds the same monitor as createEntityManager and closeEntityManager, so the set
            // cannot change while it is being rewired.
            synchronized (this) {
                for (BralevoEntityManagerImpl em : openedEntityManagers) {
                    final DatastoreManager dm =
                            wrap(dmf.getDatastoreManager(config.isJtaTransactions()), em);
                    em.reinitAfterSchemaReload(dm);
                }
            }
        } catch (Exception exc) {
            cleanUp();
            if (exc instanceof PersistenceException)
                throw (PersistenceException) exc;
            throw new PersistenceException(exc);
        }
    }

    ReentrantReadWriteLock getReinitLock() {
        return reinitLock;
    }

    /**
     * Failures while closing are swallowed so the caller's original exception is the one that
     * surfaces.
     */
    private void cleanUp() {
        if (dmf != null) {
            try {
                dmf.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Probes for a class with initialize=false, so nothing in it runs. If the class is absent the
     * method returns normally; if it is present the factory refuses to start.
     */
    private void throwIfJdoIsInClasspath(ClassLoader classLoader) {
        try {
            Class.forName("com.bralevo.core.jdo.BralevoQueryPlan",
                    false, classLoader);
        } catch (ClassNotFoundException exc) {
            return;
        }
        throw new PersistenceException("Bralevo JDO (Java Data Objects) API detected"
                + " in the classpath! Bralevo JPA (Java Persistence API) does not allow"
                + " parallel use of Bralevo JDO. To solve this problem remove"
                + " 'vodjdo.jar' from the classpath.");
    }

    // ---------------- Implementation: EntityManagerFactory -------------------

    @Override
    public void close() {
        // Closing an already closed factory throws IllegalStateException through checkIfClosed.
        checkIfClosed();
        closed = true;
        // Each open EntityManager is forcibly rolled back and closed before the datastore factory
        // is closed, so no EntityManager is left using closed connections.
        synchronized (this) {
            Iterator<BralevoEntityManagerImpl> iter = openedEntityManagers.iterator();
            while (iter.hasNext()) {
                BralevoEntityManagerImpl em = iter.next();
                em.forceRollbackAndClose();
            }
            openedEntityManagers.clear();
            dmf.close();
        }
    }

    /**
     * Removes the EntityManager from the set of open EntityManagers.
     * <p>
     * Synchronized to serialize with {@link #close()}.
     */
    public void closeEntityManager(BralevoEntityManagerImpl em) {
        synchronized (this) {
            openedEntityManagers.remove(em);
        }
    }

    @Override
    public EntityManager createEntityManager() {
        return createEntityManager(null);
    }

    @Override
    public EntityManager createEntityManager(Map map) {
        // Checked without locking, so a close running at the same moment can still let one
        // EntityManager through before closed is set.
        if (closed)
            throw new IllegalStateException(CLOSED_MSG);
        try {
            // create connection & EntityManager
            final DatastoreManager dm = dmf.
                    getDatastoreManager(config.isJtaTransactions());
            // The EntityManager is built around the raw manager and then switched to the wrapped
            // one, because wrap needs the EntityManager as an argument.
            BralevoEntityManagerImpl em = new BralevoEntityManagerImpl(this, dm, map);
            // wrap datastoremanager
            em.setDatastoreManager(wrap(dm, em));
            synchronized (this) {
                openedEntityManagers.add(em);
            }

            // Under JTA a new EntityManager joins a transaction already active on the thread. If
            // joining fails, it is removed from the set and rolled back before the error is
            // wrapped and rethrown.
            if (config.isJtaTransactions()) {
                // Check if there is already an active txn & join
                try {
                    em.internalJoinTransaction(false);
                } catch (Exception e) {
                    closeEntityManager(em);
                    em.forceRollbackAndClose();
                    throw e;
                }
            }
            return em;
        } catch (Exception ex) {
            throw Exceptions.wrap(ex);
        }
    }

    /**
     * Wrap a DatastoreManager.
     */
    public DatastoreManager wrap(DatastoreManager target, BralevoEntityManagerImpl em) {
        // Layering order: the caching manager wraps the raw manager, and in runtime loose schema
        // mode the proxy wraps the result, so the proxy is always outermost. Both casts require a
        // TestableDatastoreManager.
        if (cache != null) {
            target = new CachingDatastoreManager(cache, (TestableDatastoreManager) target);
        }
        return getConfig().getLooseSchemaMode().runtime()
                ? new DatastoreManagerProxy((TestableDatastoreManager) target)
                : target;
    }


    /**
     * Looked up lazily and cached in transactionManager; synchronized so that concurrent first
     * calls perform one lookup at a time.
     */
    synchronized TransactionManager getTransactionManager() {
        if (transactionManager == null) {
            final Context context = createInitialContext();
            String jndiName = config.getTransactionManagerJndiName();
            // An empty configured name means the well-known JNDI names are tried in order and the
            // first that resolves wins; a failing lookup of one name just moves on to the next.
            if (jndiName.equals("")) {
                try {
                    String[] jndiNames =
                            new String[]{"java:/TransactionManager",
                                    "java:appserver/TransactionManager",
                                    "java:comp/TransactionManager",
                                    "java:pm/TransactionManager"};
                    for (String name : jndiNames) {
                        try {
                            transactionManager = (TransactionManager) context.lookup(name);
                        } catch (NamingException ignore) {
                        }
                        if (transactionManager != null)
                            break;
                    }
                } catch (Exception exc) {
                    throw new PersistenceException("Could not lookup TransactionManager", exc);
                }
            } else {
                // An explicitly configured name is the only one tried, and a failed lookup reports
                // that name.
                try {
                    transactionManager = (TransactionManager) context.lookup(jndiName);
                } catch (NamingException e) {
                    throw new PersistenceException("TransactionManager not found in JNDI Context (name: \""
                            + jndiName + "\")", e);
                }
            }
        }
        // Reached when none of the well-known names resolved; transactionManager stays null and
        // the next call searches again.
        if (transactionManager == null)
            throw new PersistenceException("TransactionManager not found in JNDI context");
        return transactionManager;
    }

    static Context createInitialContext() {
        try {
            return new InitialContext();
        } catch (NamingException e) {
            throw new PersistenceException("Could not Initialize JNDI Context", e);
        }
    }

    @Override
    public Cache getCache() {
        checkIfClosed();
        return cache;
    }

    private void checkIfClosed() {
        if (closed)
            throw new IllegalStateException(CLOSED_MSG);
    }

    @Override
    public CriteriaBuilder getCriteriaBuilder() {
        checkIfClosed();
        return new BralevoCriteriaBuilder();
    }

    @Override
    public Metamodel getMetamodel() {
        checkIfClosed();
        throw new NotSupportedException("not supported yet");
    }

    @Override
    public PersistenceUnitUtil getPersistenceUnitUtil() {
        checkIfClosed();
        return persistenceUnitUtil;
    }

    @Override
    public Map<String, Object> getProperties() {
        checkIfClosed();
        return ConfigurationParser.extractProperties(config);
    }

    @Override
    public boolean isOpen() {
        return !closed;
    }


    // ---------------- Implementation: BralevoEntityManagerFactory -------------------

    public void setDbParameter(String paramName, Object paramValue,
            boolean effectiveImmediately) {
        // Uses a separate DatastoreManager with its own transaction on the primary datastore,
        // closed in finally even when begin or commit fails. paramValue must be non-null because
        // its toString is sent.
        DatastoreManager dm = dmf.getDatastoreManager();
        try {
            dm.beginTransaction();
            dm.setDbParameter(paramName, paramValue.toString(), effectiveImmediately,
                    dm.getPrimaryDatastoreInfo());
            dm.commitTransaction();
        } finally {
            dm.close();
        }
    }

    public DatastoreManagerFactory getDatastoreManagerFactory() {
        return dmf;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public Configuration getConfig() {
        return config;
    }

    @Override
    public Database[] getAllDatabases() {
        // Returns a copy of the array, so callers cannot reorder or replace the configured
        // databases.
        return config.getDatabases().clone();
    }

    @Override
    public int getLoidBatchSize(Database database) {
        return dmf.getLoidBatchSize(database);
    }

    /**
     * Set the loid batch size to use for the given database.
     *
     * @param database       database to set the size for
     * @param loidBatchSize  the size of the batch
     */
    @Override
    public synchronized void setLoidBatchSize(Database database, int loidBatchSize) {
        // Rejects sizes below 3: for example 2 throws, while 3 is passed on to the datastore
        // factory.
        if (loidBatchSize < 3)
            throw new PersistenceException("The loid batch size must be set to at "
                    + "least 3");
        dmf.setLoidBatchSize(database, loidBatchSize);
    }

    // --------------------------------------------------------------------------

    private UserNotFoundException userNotFoundException(DatastoreException e,
            String persistenceUnitName) {

        // Candidate user names for the error message: the configured ones if any exist, otherwise
        // the JVM's user.name property, or an empty array if that is unset. config can still be
        // null here when the failure came before it was assigned.
        String[] userNames = null;
        if (config == null || config.getUsernames() == null ||
                config.getUsernames().length == 0) {
            String userName = System.getProperty("user.name");
            userNames = userName == null ? new String[0] : new String[]{userName};
        } else {
            userNames = config.getUsernames();
        }
        final UserNotFoundException exc =
                new UserNotFoundException(userNames, persistenceUnitName, e);
        return exc;
    }

    public SchemaChangeListener getSchemaChangeListener() {
        return schemaChangeListener;
    }



    // -------------------------- JNDI registration ---------------------------------

    private static void registerConnectionsWithJNDI(String persUnit,
            Configuration config) {
        // Each database i is bound under the prefix plus the unit name and "-i", for example unit
        // "orders" with two databases gives ".../orders-0" and ".../orders-1". users and pwds are
        // indexed by the same i, so they must be at least as long as dbs.
        Context context = BralevoEntityManagerFactoryImpl.createInitialContext();
        Database[] dbs = config.getDatabases();
        String[] users = config.getUsernames();
        String[] pwds = config.getPasswords();
        for (int i = 0; i < dbs.length; i++)
            registerConnectionJNDI(context, persUnit + "-" + i,
                    new ConnectionInfo(dbs[i], users[i], pwds[i]));
    }

    private static void registerConnectionJNDI(Context context, String persUnit,
            ConnectionInfo info) {
        try {
            // rebind replaces any existing binding, so creating the factory again for the same
            // unit overwrites the earlier entries instead of failing.
            context.rebind(JPA_JNDI_CONNECTION_NAME_PREFIX + persUnit, info);
        } catch (NamingException e) {
            throw new PersistenceException("Could not register connection"
                    + " with JNDI", e);
        }
    }

}
