/*
 * Builds and owns the shared infrastructure for a set of opened databases: the primary connection
 * given to the constructor, any extra ones added by connect, a pooled connection factory, a schema
 * repository, optional statistics and an optional worker pool. Each database gets a connection
 * index and is entered in lookup maps keyed by Database, with the null key standing for the
 * primary. getDatastoreManager hands out managers tied to this factory and freezes it, after which
 * connect is refused. close shuts down managers, connections and pools, and only its first call
 * does any work. The dbid indicator is sized to the number of databases and is rebuilt whenever
 * that number changes.
 */
package com.bralevo.odbms;

import com.bralevo.core.metric.Metric;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.SchemaRepository;
import com.bralevo.odbms.net.NetStatistics;
import com.bralevo.odbms.query.DatastoreQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DatastoreManagerFactory {
    private static final boolean LOGGING = PackageHelper.isLogging();

    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = DatastoreManagerFactory.class.getName();

    /**
     * Managers handed out and not yet reported closed through closed(); close() shuts each
     * remaining one down and empties the set.
     */
    final Set<DatastoreManager> _allocated = new HashSet<>();
    final NetStatistics _statistics;
    final SchemaRepository _repository;
    final PooledConnectionFactory _connectionFactory;
    /**
     * Position in this list is the connection index: the constructor puts the primary at 0, and
     * each later connect appends.
     */
    final List<ConnectionInfo> _connections = new ArrayList<>();

    /**
     * Opens an additional database on this factory. Not allowed once a
     * DatastoreManager has been handed out.
     */
    public synchronized void connect(ConnectionInfo cinfo, ConnectionProperties properties) {
        if (LOGGING) LOGGER.entering(LOGNAME, "connect", cinfo);

        // Both checks run under the factory lock, so a connect cannot interleave with close or
        // with getDatastoreManager(boolean), which are also synchronized.
        if (_isClosed) {
            throw PackageHelper.logException(LOGNAME, "connect",
                    new DatastoreException(("ALREADY_CLOSED")));
        }
        if (_isFrozen) {
            throw new DatastoreException("FACTORY_FROZEN");
        }

        /*
        * Allow one or more database connections
        * Add to our list of connection objects
        * HashMaps to help identify connection by opened database filename / server referrer
        */
        DatastoreInfo di = _connectionFactory.configure(cinfo, properties);
        // Registration mirrors the constructor but derives the index from the list size. With only
        // the primary open, adding a second database makes the size 2 and gives it index 1. The
        // null key is not touched, so it keeps pointing at the primary.
        _connections.add(cinfo);
        cinfo.setConnectionIndex(_connections.size()-1);
        di.setConnectionIndex(cinfo.getConnectionIndex());
        database2DatastoreInfo.put(di.getDatabase(), di);
        database2ConnectionInfo.put(di.getDatabase(), cinfo);
        datastoreInfos.add(di);
        // The indicator is rebuilt because its per-dbid rows are sized to the database count at
        // creation; any hints recorded so far are dropped.
        resetDbidIndicator();
        _repository.allocateModel(di);
        // Throws DatastoreException when this connection reports results on both sides; see
        // checkNetworkPartitionError.
        checkNetworkPartitionError(cinfo, properties);
        if (LOGGING) LOGGER.exiting(LOGNAME, "connect");
    }

    /**
     * Lookup by opened Database; HashMap permits the null key, which the constructor uses to stand
     * for the primary database.
     */
    final HashMap<Database, DatastoreInfo> database2DatastoreInfo = new HashMap<>();
    final HashMap<Database, ConnectionInfo> database2ConnectionInfo = new HashMap<>();
    final List<DatastoreInfo> datastoreInfos = new ArrayList<>();

    boolean _isClosed;
    /**
     * Set by getDatastoreManager(boolean) and never cleared, after which connect throws
     * FACTORY_FROZEN.
     */
    boolean _isFrozen;
    ThreadPoolExecutor executor;
    ThreadPoolExecutor secondExecutor;
    ThreadPoolExecutor ftsExecutor;
    DbidIndicator _dbidIndicator;
    boolean _dbidIndicatorEnabled;

    public final long _schemaSyncTimeout;

    /**
     * Create a DatastoreManagerFactory with a schema sync timeout of zero.
     *
     * @param cinfo Connection info for the primary database.
     * @param properties Additional connection properties.
     */
    public DatastoreManagerFactory(ConnectionInfo cinfo,
                                   ConnectionProperties properties) {
        this(cinfo, properties, 0);
    }

    /**
     *
     * @param cinfo Connection info for the primary database.
     * @param properties Additional connection properties; a thread pool size of
     * at least one creates an executor.
     * @param schemaSyncTimeout Schema sync timeout.
     */
    public DatastoreManagerFactory(ConnectionInfo cinfo,
                                   ConnectionProperties properties,
                                   long schemaSyncTimeout) {
        _schemaSyncTimeout = schemaSyncTimeout;
        if (LOGGING) LOGGER.entering(LOGNAME, "DatastoreManagerFactory", cinfo);

        if (LOGGING) LOGGER.log(Level.INFO, "Connection info for primary datastore is [{0}]", cinfo);

        // Tracking starts enabled; DbidIndicatorImpl still keeps itself inactive while only one
        // database is open.
        _dbidIndicatorEnabled = true;
        _connections.add(cinfo);
        if (properties != null) {
            if (properties.getThreadPoolSize() >= 1) {
                // Core and maximum size are both the configured count, and the queue is unbounded,
                // so extra tasks wait instead of being rejected; with size 4, at most four tasks
                // run at once. allowCoreThreadTimeOut lets even core threads exit after one idle
                // second.
                executor = new ThreadPoolExecutor(properties.getThreadPoolSize(), /*corePoolSize*/
                        properties.getThreadPoolSize(), /*maxPoolSize*/
                        1, TimeUnit.SECONDS,
                        new LinkedBlockingQueue(), /*unbounded FIFO queue*/
                        new DaemonThreadFactory("DMF"));
                executor.allowCoreThreadTimeOut(true);
                // secondExecutor is the same pool object, not a separate pool.
                secondExecutor = executor;
            } else {
                executor = null;
                secondExecutor = null;
                ftsExecutor = null;
            }
        } else {
            executor = null;
            secondExecutor = null;
            ftsExecutor = null;
        }
        // With null properties, the default loid batch size comes from
        // ConnectionProperties.DEFAULT_PROPERTIES, while configure below still receives the null.
        _connectionFactory = new PooledConnectionFactory(ftsExecutor, (properties == null ? ConnectionProperties.DEFAULT_PROPERTIES : properties).getDefaultLoidBatchSize());
        _repository = new SchemaRepository();
        DatastoreInfo di = _connectionFactory.configure(cinfo, properties);
        cinfo.setConnectionIndex(0);
        di.setConnectionIndex(0);
        database2DatastoreInfo.put(di.getDatabase(), di);
        // The null key makes lookups with a null Database resolve to the primary in both maps.
        database2DatastoreInfo.put(null, di);
        database2ConnectionInfo.put(di.getDatabase(), cinfo);
        database2ConnectionInfo.put(null, cinfo);
        datastoreInfos.add(di);
        resetDbidIndicator();
        _repository.allocateModel(di);
        // Statistics are on whenever this system property is set, whatever its value; the
        // factory's toString supplies their name.
        if (System.getProperty("bralevo.statistics") != null) {
            _statistics = new NetStatistics(this.toString());
            if (LOGGING)
                LOGGER.log(Level.INFO, "Statistics enabled for [{0}]", System.getProperty("bralevo.statistics"));
        } else {
            _statistics = null;
        }
        // On a partition error the factory is closed before the exception propagates, so its pools
        // and connection factory are shut down even though construction fails.
        try {
            checkNetworkPartitionError(cinfo, properties);
        } catch (RuntimeException e) {
            close();
            throw e;
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "DatastoreManagerFactory");
    }

    public void resetDbidIndicator() {
        // Builds a fresh indicator for the current database count, carrying over the enabled flag
        // but none of the old hints.
        _dbidIndicator = new DbidIndicatorImpl(datastoreInfos.size(), _dbidIndicatorEnabled);
    }

    public void enableDbidIndicator() {
        _dbidIndicatorEnabled = true;
        // The flag is also kept in a field so that the next resetDbidIndicator preserves the
        // choice; setActive still forces the indicator inactive for a single database.
        _dbidIndicator.setActive(_dbidIndicatorEnabled);
    }

    public void disableDbidIndicator() {
        _dbidIndicatorEnabled = false;
        _dbidIndicator.setActive(_dbidIndicatorEnabled);
    }

    /**
     * Creates daemon threads named after the given base name.
     */
    private static class DaemonThreadFactory implements ThreadFactory {
        private final ThreadFactory del = Executors.defaultThreadFactory();
        private String basename;

        public DaemonThreadFactory(String basename) {
            this.basename = basename;
        }

        public Thread newThread(Runnable r) {
            // The JDK default factory supplies the base name, which then gets the prefix, giving
            // for example DMF-pool-1-thread-1 for basename DMF. Marking the threads daemon means
            // they do not keep the JVM running.
            Thread trd = del.newThread(r);
            trd.setName(basename + "-" + trd.getName());
            trd.setDaemon(true);
            return trd;
        }
    }


    /**
     * Close all allocated DatastoreManager objects and the shared network
     * connection. Calling this method more than once has no effect.
     */
    public synchronized void close() {
        if (LOGGING) LOGGER.entering(LOGNAME, "close");
        // The guard makes repeated calls no-ops; managers are closed first, then the connection
        // factory, then the pools.
        if (!_isClosed) {
            for (DatastoreManager dm : _allocated) {
                ((DatastoreManagerImp) dm).close(false);
            }
            _allocated.clear();
            if (_connectionFactory != null) _connectionFactory.close();
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
            // When the constructor created a pool, secondExecutor refers to it too;
            // ThreadPoolExecutor.shutdown on an already shut-down pool has no further effect.
            if (secondExecutor != null) {
                secondExecutor.shutdown();
                secondExecutor = null;
            }
            if (ftsExecutor != null) {
                ftsExecutor.shutdown();
                ftsExecutor = null;
            }
            _isClosed = true;
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "close");
    }

    /**
     * Get an instance of DatastoreManager linked to this factory. The DatastoreManager
     * should be closed by calling its close method.
     *
     * @return DatastoreManager instance
     */
    public DatastoreManager getDatastoreManager() {
        return getDatastoreManager(false);
    }


    /**
     * Get an instance of DatastoreManager linked to this factory. The DatastoreManager
     * should be closed by calling its close method.
     *
     * @return DatastoreManager instance
     */
    public synchronized DatastoreManager getDatastoreManager(boolean isXA) {
        if (LOGGING) LOGGER.entering(LOGNAME, "getDatastoreManager");
        if (_isClosed) throw new DatastoreException("ALREADY_CLOSED");
        // Freezing happens before the manager is built, so once any manager exists connect refuses
        // further databases.
        _isFrozen = true;
        DatastoreManager dm = new DatastoreManagerImp(this, isXA);
        if (LOGGING) LOGGER.exiting(LOGNAME, "getDatastoreManager");
        _allocated.add(dm);
        return dm;
    }

    /**
     * Removes a closed DatastoreManager from the allocated set.
     */
    void closed(DatastoreManagerImp datastoreManager) {
        // Removing a manager that is not in the set changes nothing.
        _allocated.remove(datastoreManager);
    }

    /**
     * Get connection statistics.
     */
    public ConnectionStatistics[] getConnectionStatistics() {
        return _connectionFactory.getConnectionStatistics();
    }

    public void addMetrics(List<Metric> list, ConnectionInfo cinfo, boolean addPrefixToName) {
        _connectionFactory.addMetrics(list, cinfo, addPrefixToName);
    }

    public void sampleMetrics(int[][] buf, int pos, ConnectionInfo cinfo) {
        _connectionFactory.sampleMetrics(buf, pos, cinfo);
    }

    /*
    *  Get the datastore info for the passed opened database
    *  Note: Expects the passed Database reference to have a fully qualified name
    */
    public DatastoreInfo getDatastoreInfoForDatabase(Database url) {
        // A null Database returns the primary through the null key; any other value that was never
        // registered throws rather than returning null.
        if (url == null) {
            return database2DatastoreInfo.get(null);
        }

        DatastoreInfo di = database2DatastoreInfo.get(url);

        if (di == null) {
            throw new DatastoreException("can't find opened database for url: " + url);
        }

        return di;
    }

    /*
    *  Get the connection object for the passed opened database
    *  Note: Expects the passed Database reference to have a fully qualified name
    */
    public ConnectionInfo getConnectionInfoForDatabase(Database url) {
        // Follows the same rule as getDatastoreInfoForDatabase: null yields the primary's
        // ConnectionInfo, and unknown values throw.
        if (url == null) {
            return database2ConnectionInfo.get(null);
        }

        ConnectionInfo ci = database2ConnectionInfo.get(url);

        if (ci == null) {
            throw new DatastoreException("can't find opened database for url: " + url);
        }

        return ci;
    }

    /*
   *  Get all the datastore info objects
   */
    public DatastoreInfo[] getAllDatastoreInfo() {
        return datastoreInfos.toArray(new DatastoreInfo[datastoreInfos.size()]);
    }

    private static boolean hasRepObjects(ConnectionInfo ftsCinfo, boolean primary) {
        boolean hasRepObjects = false;
        // Builds a plain ConnectionInfo for the side chosen by the flag, then opens a throwaway
        // factory and manager on it.
        ConnectionInfo con = new ConnectionInfo(ftsCinfo.getDatabase(primary),
                ftsCinfo.getUserName(primary), ftsCinfo.getPassword(primary));
        DatastoreManagerFactory dmf = null;
        DatastoreManager dm = null;
        try {
            dmf = new DatastoreManagerFactory(con, null);
            dm = dmf.getDatastoreManager();
            dm.beginTransaction();
            DatastoreQuery qry = new DatastoreQuery("o_repobj");
            // Runs the query with no locks and 0 passed as maxResults, then only checks whether
            // any result came back.
            Object[] loids = dm.executeQuery(qry, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);
            hasRepObjects = loids.length > 0;
            dm.rollbackTransaction();
            dm.close();
            dmf.close();
        } catch (Exception e) {
            // any failure counts as no replication objects
            return hasRepObjects;
        } finally {
            // The finally block runs on both paths, so on success close is called again on objects
            // already closed above; for the factory, that second close is a no-op because of its
            // guard.
            if (dm != null) {
                if(dm.isTransactionActive()) {
                    dm.rollbackTransaction();
                }
                dm.close();
            }
            if (dmf != null) {
                dmf.close();
            }
        }
        return hasRepObjects;
    }

    private static void checkNetworkPartitionError(ConnectionInfo cinfo, ConnectionProperties conProps) {
        // The error needs results on both sides. && short-circuits, so the second side is queried
        // only when the primary side has results, and non-FTS connections are never queried.
        if (cinfo.isFTS() && hasRepObjects(cinfo, true) && hasRepObjects(cinfo, false)) {
            throw new DatastoreException("Network Partition Error on " + cinfo);
        }
    }

    public SchemaRepository getSchemaRepository(){
        return _repository;
    }

    public int getLoidBatchSize(Database database){
        // A null database resolves to the primary, so in that case both batch-size methods act on
        // the primary's loid generator.
        final ConnectionInfo ci = getConnectionInfoForDatabase(database);
        LoidGenerator gen = _connectionFactory.getLoidGeneratorFactory().getLoidGenerator(ci);
        return gen.getLoidBatchSize();
    }

    public void setLoidBatchSize(Database database, int loidBatchSize){
        final ConnectionInfo ci = getConnectionInfoForDatabase(database);
        LoidGenerator gen = _connectionFactory.getLoidGeneratorFactory().getLoidGenerator(ci);
        gen.setLoidBatchSize(loidBatchSize);
    }
}
