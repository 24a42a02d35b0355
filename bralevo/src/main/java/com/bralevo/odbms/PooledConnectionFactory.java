/*
 * Keeps one connection pool per connection-info name and sends each allocate, release, invalidate
 * and close request to the pool stored under the name of the given info or connection. The
 * factory's own monitor guards only the _pools map. Each pool guards its opened set, idle list and
 * wait queue with the monitor of its idle list, so allocateConnection can wait on a pool without
 * holding the factory lock. configure must run for a name before allocateConnection or
 * getDatastoreInfo, which otherwise throw CANT_ALLOCATE_CONNECTION. Counters kept by each pool
 * feed getConnectionStatistics and the metric buffers, and a pool's addMetrics must run before its
 * sampleMetrics.
 */
package com.bralevo.odbms;

import com.bralevo.core.metric.BaseMetric;
import com.bralevo.core.metric.Metric;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.FTSRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * This class allocates, manages, and closes connections
 */
public final class PooledConnectionFactory implements ConnectionFactory {

    /**
     * Read once when the class loads; every logging call below is guarded by this flag, so turning
     * logging on later has no effect on this class.
     */
    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = PooledConnectionFactory.class.getName();
    /**
     * Map of different datastore pools by connection info name
     */
    private final Map<String, ConnectionPool> _pools = new HashMap<String, ConnectionPool>();

    /**
     * Only stored and handed out through getExecutor; no pool work in this class runs on it.
     */
    private final ExecutorService executor;
    /**
     * Returned as is by getDefaultLoidBatchSize; this class never uses it itself.
     */
    private final int defaultLoidBatchSize;
    private LoidGeneratorFactory loidGeneratorFactory = new LoidGeneratorFactory();

    /**
     * Constructor
     */
    public PooledConnectionFactory(ExecutorService executor, int defaultLoidBatchSize) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "PooledConnectionFactory");
        this.executor = executor;
        this.defaultLoidBatchSize = defaultLoidBatchSize;
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "PooledConnectionFactory");
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Lookup, creation and the datastore-info query all run under the factory lock, so two callers
     * configuring the same name cannot create two pools. Calling it again for a known name keeps
     * the pool and its open connections and only swaps in the new properties. A null properties
     * argument means DEFAULT_PROPERTIES in both cases. The returned info comes from
     * ConnectionPool.getDatastoreInfo, which may open a connection while the factory lock is held.
     */
    public DatastoreInfo configure(ConnectionInfo cinfo, ConnectionProperties properties) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "configure", cinfo);
        DatastoreInfo dinfo = null;
        synchronized (this) {
            ConnectionPool pool = _pools.get(cinfo.getName());
            // If configure is being called again, reuse the existing pool
            if (pool == null) {
                pool = new ConnectionPool(cinfo.getName(), properties == null
                        ? ConnectionProperties.DEFAULT_PROPERTIES
                        : properties);
                _pools.put(cinfo.getName(), pool);
            } else {
                pool._properties = properties == null
                        ? ConnectionProperties.DEFAULT_PROPERTIES
                        : properties;
            }
            dinfo = pool.getDatastoreInfo(cinfo);
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "configure", dinfo);
        return dinfo;
    }

    /**
     * Only the map lookup is locked; the pool query runs outside the factory lock, so opening a
     * connection there does not block other names. A name that was never configured, or whose pool
     * was removed by close, raises CANT_ALLOCATE_CONNECTION.
     */
    public DatastoreInfo getDatastoreInfo(ConnectionInfo cinfo) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "getDatastoreInfo", cinfo);
        ConnectionPool pool = null;
        synchronized (this) {
            pool = _pools.get(cinfo.getName());
        }
        if (pool == null)
            throw PackageHelper.logException(LOGNAME, "getDatastoreInfo", new DatastoreException(
                    "CANT_ALLOCATE_CONNECTION", new Object[] { cinfo.toString() }));

        DatastoreInfo dinfo = pool.getDatastoreInfo(cinfo);
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "getDatastoreInfo", dinfo);
        return dinfo;
    }

    /**
     * Close all the connections.
     */
    public void close() {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "close");
        synchronized (this) {
            // Any pool with allocated connections makes close throw. Its idle connections are
            // still closed, the remaining pools are closed, _pools is cleared, and the first such
            // exception is then rethrown.
            DatastoreException failure = null;
            for (ConnectionPool pool : _pools.values()) {
                try {
                    pool.close();
                } catch (DatastoreException e) {
                    // pool.close threw because some connections are still allocated; its idle ones
                    // are invalidated here so that only the allocated ones stay open.
                    pool.closeIdleConnections();
                    if (failure == null)
                        failure = e;
                }
            }

            // After this, a connection of a cleared pool that is released later finds no pool, so
            // releaseConnection closes it directly.
            _pools.clear();
            if (failure != null)
                throw failure;
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "close");
    }

    /**
     * Closes either only the idle connections of the pool for the given info,
     * or removes and closes the whole pool.
     */
    public void close(ConnectionInfo info, boolean onlyIdleConnections) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "close", info);
        synchronized (this) {
            ConnectionPool pool = _pools.get(info.getName());
            if (pool != null) {
                if (onlyIdleConnections) {
                    pool.closeIdleConnections();
                } else {
                    _pools.remove(info.getName());
                    pool.close();
                }
            }
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "close");
    }

    /**
     * Allocates a connection from the pool configured for the given info.
     * This method blocks waiting for a connection if necessary.
     *
     * @param info
     * @return the allocated connection
     */
    public Connection allocateConnection(ConnectionInfo info) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "allocateConnection", info);
        Connection connection = null;
        ConnectionPool pool = null;
        // Only the lookup holds the factory lock, because pool.allocateConnection may wait up to
        // the pool's maxWait and would otherwise stall every other name.
        synchronized (this) {
            pool = _pools.get(info.getName());
        }
        if (pool == null)
            throw PackageHelper.logException(LOGNAME, "allocateConnection", new DatastoreException(
                    "CANT_ALLOCATE_CONNECTION", new Object[] { info.toString() }));
        connection = pool.allocateConnection(info);
        // Stamped on allocation too, so the timestamp always shows the latest hand-out or release.
        connection.setLastUsedTimestamp();
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "allocateConnection", connection);
        // Debug trace to stderr that also prints the identity of socket channels 0 and 1 of the
        // returned connection.
        if (FTSRequest.DEBUG_FTS) {
            System.err.println("*** Pool returning connection [" + System.identityHashCode(connection)
                    + "], socket channels: (" + System.identityHashCode(connection.getSocketChannel(0)) + ", "
                    + System.identityHashCode(connection.getSocketChannel(1)) + "), state: " + connection.getStatus());
        }
        return connection;
    }

    /**
     * The pool is found by the name in the connection's own info. If that pool was removed,
     * nothing happens and the connection is neither closed nor counted.
     */
    public void invalidateConnection(Connection connection) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "invalidateConnection", connection);
        ConnectionPool pool;
        synchronized (this) {
            pool = _pools.get(connection.getConnectionInfo().getName());
        }
        if (pool != null)
            pool.invalidateConnection(connection);

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "invalidateConnection");
    }

    /**
     * Releases the connection to the pool. The last used timestamp is
     * updated at this point.
     *
     * @param connection
     */
    public void releaseConnection(Connection connection) {
        if (FTSRequest.DEBUG_FTS)
            System.err.println("*** pool releasing connection [" + System.identityHashCode(connection) + "]");
        if (LOGGING)
            LOGGER.entering(LOGNAME, "releaseConnection", connection);
        ConnectionPool pool;
        synchronized (this) {
            pool = _pools.get(connection.getConnectionInfo().getName());
        }
        // Stamped before the pool takes it back, so shrinkToCorePoolSize measures idleness from
        // this release. If the pool has been removed, the connection is closed here instead.
        connection.setLastUsedTimestamp();
        if (pool != null)
            pool.releaseConnection(connection);
        else
            connection.close();
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "releaseConnection");
    }

    /**
     * Builds one entry per pool in HashMap iteration order, not in configure order. In-use count
     * is opened minus available, for example 5 opened and 2 idle gives 3. Average wait is total
     * wait divided by allocations, with zero allocations divided by 1: 90 ms over 3 allocations
     * gives 30, and no allocations gives 0. Pool counters are read without the pool's lock.
     */
    public synchronized ConnectionStatistics[] getConnectionStatistics() {
        ConnectionStatistics[] array = new ConnectionStatistics[_pools.size()];
        Iterator<ConnectionPool> iter = _pools.values().iterator();
        ConnectionPool pool;
        for (int i = 0; i < array.length; i++) {
            pool = iter.next();
            array[i] = new ConnectionStatistics(pool._name,
                    pool._openedConnections.size(),
                    pool._openedConnections.size() - pool._availableConnections.size(),
                    pool._totalConnectionFailures,
                    pool._totalInvalidatedConnections,
                    pool._totalConnectionRetries,
                    pool._totalAllocatedConnectionIdleTimeouts,
                    pool._totalConnectionIdleTimeouts,
                    pool._totalAllocationTimeouts,
                    pool._totalAllocationFailures,
                    pool._maxAllocationWaitTime,
                    pool._totalAllocationWaitTime / (pool._totalAllocations > 0 ? pool._totalAllocations : 1));
        }
        return array;
    }

    /**
     * Does nothing for an unknown name. With usePrefix each metric id starts with the pool name
     * and a colon, for example pool "main" gives "main:TotalAllocations". It must run before
     * sampleMetrics for the same pool, because sampling reads the metric fields this sets.
     */
    public synchronized void addMetrics(List<Metric> list, ConnectionInfo cinfo, boolean usePrefix) {
        String poolName = cinfo.getName();
        ConnectionPool pool = _pools.get(poolName);
        if (pool != null)
            pool.addMetrics(usePrefix ? poolName + ":" : "", list);
    }

    /**
     * Writes the pool's current values into column pos of buf, one row per metric index; unknown
     * names leave buf untouched.
     */
    public synchronized void sampleMetrics(int[][] buf, int pos, ConnectionInfo cinfo) {
        ConnectionPool pool = _pools.get(cinfo.getName());
        if (pool != null)
            pool.sampleMetrics(buf, pos);
    }

    private static final boolean debug = false;

    /**
     * Holds every open connection of one name in _openedConnections and the idle subset in
     * _availableConnections. The idle list is also the lock and wait/notify object for all pool
     * state, and threads blocked in allocateConnection are queued in _requestQueue. A connection
     * moves into the idle list on release or creation, out of it on allocation, and out of both
     * collections on invalidation.
     */
    private final class ConnectionPool extends SchemaVersionHolder {

        /**
         * The counters are volatile so that statistics and sampling, which read without the pool
         * lock, see recent values. The increments happen inside
         * synchronized(_availableConnections) blocks.
         */
        volatile int _totalConnectionFailures = 0;
        volatile int _totalInvalidatedConnections = 0;
        volatile int _totalConnectionRetries = 0;
        volatile int _totalAllocatedConnectionIdleTimeouts = 0;
        volatile int _totalConnectionIdleTimeouts = 0;
        volatile int _totalAllocationTimeouts = 0;
        volatile int _totalAllocationFailures = 0;
        /**
         * Milliseconds summed over all completed waits in allocateConnection; it is stored as an
         * int.
         */
        volatile int _totalAllocationWaitTime = 0;
        volatile int _maxAllocationWaitTime = 0;
        volatile int _totalAllocations = 0;
        final String _name;
        /**
         * Includes both allocated and idle connections; its size is compared with _maxActive to
         * decide whether a new connection may be opened.
         */
        final Set<Connection> _openedConnections;
        /**
         * Ordered with the most recently released or created connection at index 0, so the last
         * element is the one idle longest. Eviction and shrinking take from the end.
         */
        final List<Connection> _availableConnections;
        /**
         * Not final: configure may replace it while the pool keeps its connections.
         */
        ConnectionProperties _properties;
        /**
         * FIFO of threads waiting for a connection; releaseConnection dequeues and interrupts the
         * first one.
         */
        private final LinkedList<Thread> _requestQueue;
        /**
         * Set by close while it checks and closes connections; the allocation loop stops while it
         * is true.
         */
        private volatile boolean _closing;

        private BaseMetric metricTotalConnectionFailures;
        private BaseMetric metricTotalInvalidatedConnections;
        private BaseMetric metricTotalConnectionRetries;
        private BaseMetric metricTotalAllocatedConnectionIdleTimeouts;
        private BaseMetric metricTotalAllocationTimeouts;
        private BaseMetric metricTotalAllocationFailures;
        private BaseMetric metricTotalAllocationWaitTime;
        private BaseMetric metricMaxAllocationWaitTime;
        private BaseMetric metricTotalAllocations;
        private BaseMetric metricOpenedConnections;
        private BaseMetric metricAvailableConnections;
        private static final String CAT_POOL = "Conn Pool";
        /**
         * Constructor
         */
        public ConnectionPool(String name, ConnectionProperties properties) {
            if (LOGGING)
                LOGGER.entering(ConnectionPool.class.getName(), "ConnectionPool", new Object[] { name, properties });
            _name = name;
            _properties = properties;
            _openedConnections = new HashSet<Connection>(
                    _properties._maxActive);
            _availableConnections = new ArrayList<Connection>(
                    _properties._maxActive);
            _requestQueue = new LinkedList<Thread>();
            if(properties.isSuppressSchemaModificationDetection()) disableVersionValidation();
            if (LOGGING)
                LOGGER.exiting(ConnectionPool.class.getName(), "ConnectionPool");
        }

        private Connection lastReleased;
        private Exception lastReleasedFrom;

        /**
         * Prints the allocation stacks of all opened connections, or only of
         * those currently in use.
         */
        private synchronized void dumpAllocationStacks(boolean openedConnections) {
            Connection[] cons;
            if (openedConnections)
                cons = _openedConnections.toArray(new Connection[0]);
            else {
                final Set<Connection> inUseConnections = new HashSet<Connection>();
                inUseConnections.addAll(_openedConnections);
                inUseConnections.removeAll(_availableConnections);
                cons = inUseConnections.toArray(new Connection[0]);
            }
            System.err.println("############# dumping allocation stacks of " + cons.length + " connections #############");
            for (int i = 0; i < cons.length; i++) {
                cons[i].getAllocationStack().printStackTrace(System.err);
                System.err.println(
                        "-------------------------------------------------------------");
            }
            System.err.println("############# end #############");
        }

        /**
         * Registers eleven metrics and keeps each one in a field, because sampleMetrics looks up
         * each metric's row index through these fields. _totalConnectionIdleTimeouts has no metric
         * here.
         */
        public void addMetrics(String prefix, List<Metric> list) {
            String name = _name;
            list.add(metricTotalConnectionFailures = new BaseMetric(prefix + "TotalConectionFailures", "TotalConnectionFailures:" + name, CAT_POOL, "Total number of connection failures during establishing or opening connections", 0, 1));
            list.add(metricTotalInvalidatedConnections = new BaseMetric(prefix + "TotalInvalidatedConnections", "TotalInvalidatedConnections:" + name, CAT_POOL, "Total number of connections that have been invalidated from pool", 0, 1));
            list.add(metricTotalConnectionRetries = new BaseMetric(prefix + "TotalConnectionRetries", "TotalConnectionRetries:" + name, CAT_POOL, "Total number of connection retries ", 0, 1));
            list.add(metricTotalAllocatedConnectionIdleTimeouts = new BaseMetric(prefix + "TotalAllocatedConnectionIdleTimeouts", "TotalAllocatedConnectionIdleTimeouts:" + name, CAT_POOL, "Total number of allocated connections that have been idle for more than certain amount of time.", 0, 1));
            list.add(metricTotalAllocationTimeouts = new BaseMetric(prefix + "TotalAllocationTimeouts", "TotalAllocationTimeouts:" + name, CAT_POOL, "Total number of times we had to wait during a connection allocation", 0, 1));
            list.add(metricTotalAllocationFailures = new BaseMetric(prefix + "TotalAllocationFailures", "TotalAllocationFailures:" + name, CAT_POOL, "Total number of times connection could not be created because the pool was full and no connection could be invalidated", 0, 1));
            list.add(metricTotalAllocationWaitTime = new BaseMetric(prefix + "TotalAllocationWaitTime", "TotalAllocationWaitTime:" + name, CAT_POOL, "Total time spent while waiting during connection allocation", 0, 1));
            list.add(metricMaxAllocationWaitTime = new BaseMetric(prefix + "MaxAllocationWaitTime", "MaxAllocationWaitTime:" + name, CAT_POOL, "Maximum amount of time ever spent waiting for a connection allocation", 0, 1));
            list.add(metricTotalAllocations = new BaseMetric(prefix + "TotalAllocations", "TotalAllocations:" + name, CAT_POOL, "Total number of times a connection was allocated", 0, 1));
            list.add(metricOpenedConnections = new BaseMetric(prefix + "TotalOpenedConnections", "TotalOpenedConnections:" + name, CAT_POOL, "Total number of connections that have been opened, some could be in use, some could be available for use", 0, 1));
            list.add(metricAvailableConnections = new BaseMetric(prefix + "AvailableConnections", "AvailableConnections:" + name, CAT_POOL, "Total number of available connections that are currently available for use", 0, 1));
        }

        /**
         * Unlocked reads of the volatile counters and of both collection sizes; each value goes
         * into column pos of the row given by its metric's index.
         */
        public void sampleMetrics(int[][] buf, int pos) {
            buf[metricTotalConnectionFailures.getIndex()][pos] = _totalConnectionFailures;
            buf[metricTotalInvalidatedConnections.getIndex()][pos] = _totalInvalidatedConnections;
            buf[metricTotalConnectionRetries.getIndex()][pos] = _totalConnectionRetries;
            buf[metricTotalAllocatedConnectionIdleTimeouts.getIndex()][pos] = _totalAllocatedConnectionIdleTimeouts;
            buf[metricTotalAllocationTimeouts.getIndex()][pos] = _totalAllocationTimeouts;
            buf[metricTotalAllocationFailures.getIndex()][pos] = _totalAllocationFailures;
            buf[metricTotalAllocationWaitTime.getIndex()][pos] = _totalAllocationWaitTime;
            buf[metricMaxAllocationWaitTime.getIndex()][pos] = _maxAllocationWaitTime;
            buf[metricTotalAllocations.getIndex()][pos] = _totalAllocations;
            buf[metricOpenedConnections.getIndex()][pos] = _openedConnections.size();
            buf[metricAvailableConnections.getIndex()][pos] = _availableConnections.size();
        }

        /**
         * Close all the connections in the pool
         */
        public void close() {
            if (LOGGING)
                LOGGER.entering(ConnectionPool.class.getName(), "close()");
            if (LOGGING)
                LOGGER.log(Level.FINEST, "There are [{0}] connections, [{1}] are available", new Object[] { new Integer(_openedConnections.size()),
                        new Integer(_availableConnections.size()) });
            // _closing is raised before the size check so no allocation can start while the pool
            // is being emptied. If any connection is allocated, for example 3 opened and 2 idle,
            // the flag is reset, nothing is closed and CANT_CLOSE_CONNECTIONS is thrown.
            synchronized (_availableConnections) {
                _closing = true;
                if (_availableConnections.size() != _openedConnections.size()) {
                    _closing = false;
                    throw new DatastoreException("CANT_CLOSE_CONNECTIONS", new Object[] { _name });
                }
                // Wakes threads waiting in allocateConnection so they leave their wait.
                _availableConnections.notifyAll();
                Iterator<Connection> iter = _openedConnections.iterator();
                while (iter.hasNext()) {
                    Connection connection = null;
                    try {
                        connection = iter.next();
                        if (LOGGING)
                            LOGGER.log(Level.FINEST, "Closing connection [{0}]", connection);
                        connection.close();
                    } catch (DatastoreException e) {
                        if (LOGGING)
                            LOGGER.log(Level.SEVERE, "Exception closing connection on datastore [{0}]: [{1}]", new Object[] { _name,
                                    e.getMessage() });
                    } finally {
                        // Done in finally so each connection leaves both collections even when its
                        // close threw; after the loop both are empty.
                        iter.remove();

                        //remove from the available list
                        _availableConnections.remove(connection);
                    }
                }
            }
            // Reset outside the lock, so the same pool can serve allocations again after close.
            _closing = false;
            if (LOGGING)
                LOGGER.exiting(ConnectionPool.class.getName(), "close()");
        }

        /**
         * Get the datastore info from one of the connections
         *
         * @return
         */
        public DatastoreInfo getDatastoreInfo(ConnectionInfo cinfo) {
            if (LOGGING)
                LOGGER.entering(ConnectionPool.class.getName(), "getDatastoreInfo", cinfo);
            DatastoreInfo dinfo = null;
            synchronized (_availableConnections) {
                Connection connection = null;
                // No connection opened yet, open the first one
                if (_openedConnections.size() == 0) {
                    // With nothing opened yet createConnection is within _maxActive, so it opens a
                    // connection.
                    connection = createConnection(cinfo, false);
                    _availableConnections.add(0, connection);
                    dinfo = connection.getDatastoreInfo();
                } else {
                    // Try to reuse open pooled connections.
                    Iterator<Connection> iter = _openedConnections.iterator();
                    while (iter.hasNext() && connection == null) {
                        connection = iter.next();
                        if (!connection.getConnectionInfo().equalsWithoutSessionName(cinfo)) {
                            connection = null;
                        }
                    }
                    if (connection != null) {
                        dinfo = connection.getDatastoreInfo();
                    } else {
                        connection = createConnection(cinfo, false);
                        if (connection != null) {
                            _availableConnections.add(0, connection);
                            dinfo = connection.getDatastoreInfo();
                        } else {
                            if (_availableConnections.size() > 0) {
                                // Takes the last idle connection, the one released longest ago, to
                                // free a slot for the new connection.
                                invalidateConnection(_availableConnections.remove(_availableConnections.size() - 1));
                                connection = createConnection(cinfo, false);
                                _availableConnections.add(0, connection);
                                dinfo = connection.getDatastoreInfo();
                            } else {
                                // ignore set to true skips the _maxActive check and keeps the
                                // connection out of _openedConnections, so it is closed right
                                // after reading the info.
                                connection = createConnection(cinfo, true);
                                dinfo = connection.getDatastoreInfo();
                                connection.close();
                            }
                        }
                    }
                }
            }
            if (LOGGING)
                LOGGER.exiting(ConnectionPool.class.getName(), "getDatastoreInfo", dinfo);
            return dinfo;
        }

        /**
         * Allocates a connection from the pool. An available connection with
         * equal connection info is preferred, otherwise one that differs only
         * in the session name. If none fits, a new connection is opened,
         * closing the last available one first if the pool is full. If no
         * connection is available and none can be opened, waits up to the
         * configured maximum wait time.
         *
         * DatastoreException is raised if no connection can be allocated.
         */
        public Connection allocateConnection(ConnectionInfo info) {
            if (LOGGING)
                LOGGER.entering(ConnectionPool.class.getName(), "allocateConnection", info);
            // Timeout meanings: 0 fails at once when nothing is free, -1 waits without limit, and
            // a positive value waits that many milliseconds.
            int timeout = _properties._maxWait;
            if (LOGGING)
                LOGGER.log(Level.FINEST, "There are [{0}] connections, [{1}] are available", new Object[] { new Integer(_openedConnections.size()),
                        new Integer(_availableConnections.size()) });
            Connection connection = null;
            synchronized (_availableConnections) {
                while (!_closing && connection == null) {
                    // Nothing idle: open a new connection if below _maxActive, else wait.
                    if (_availableConnections.size() == 0) {
                        connection = createConnection(info, false);
                        // A non-null connection ends the loop through its condition.
                        if (connection != null) continue;
                        if (timeout != 0) {
                            try {
                                // there are no available connections, so
                                // if max has been reached then wait for timeout
                                if (LOGGING)
                                    LOGGER.log(Level.FINER,
                                            "Thread [{0}] waiting for connection for [{1}] millseconds", new Object[] { Thread.currentThread(),
                                            new Integer(timeout) });
                                long time = System.currentTimeMillis();
                                _requestQueue.addLast(Thread.currentThread());
                                // wait(0) waits until notified or interrupted, which is how -1
                                // gives an unlimited wait.
                                _availableConnections.wait((timeout == -1)
                                        ? 0
                                        : timeout);
                                // Zeroed after a wait that ended by timeout or notify, so a thread
                                // waits at most once. With maxWait 500 and a full pool, it waits
                                // up to 500 ms, retries once, and if still nothing is free it
                                // breaks out and fails.
                                timeout = 0;
                                _requestQueue.remove(Thread.currentThread());
                                // Only waits that end without an interrupt are added to the
                                // wait-time statistics.
                                int waitTime = (int) (System.currentTimeMillis() - time);
                                _totalAllocationWaitTime += waitTime;
                                if (waitTime > _maxAllocationWaitTime)
                                    _maxAllocationWaitTime = waitTime;
                            } catch (InterruptedException e) {
                                // If releaseConnection() interrupted us, it already dequeued this
                                // thread and this sequence will check for an available connection.
                                // Still queued means another interrupt: keep it and stop waiting.
                                if (_requestQueue.remove(Thread.currentThread())) {
                                    // Restores the interrupt flag for the caller. With timeout
                                    // zero, the next pass fails unless a connection has become
                                    // free. If release caused the interrupt, timeout stays
                                    // unchanged, so the thread can wait again with the full
                                    // timeout.
                                    Thread.currentThread().interrupt();
                                    timeout = 0;
                                }
                            }
                        } else {
                            if (LOGGING)
                                LOGGER.log(Level.FINER, "No connection available within timeout period");
                            break;
                        }
                    } else {
                        // Scans idle connections for one whose info is equal, removing it at once;
                        // the first whose info differs only in session name is kept as a fallback.
                        Iterator<Connection> iter = _availableConnections.iterator();
                        Connection secondChance = null;
                        while (iter.hasNext() && connection == null) {
                            connection = iter.next();

                            // if the schemas are equal and we have not yet found a potential second-chance connection
                            if (secondChance == null &&
                                    connection.getConnectionInfo().equalsWithoutSessionName(info)) {
                                //store the connection as second chance
                                secondChance = connection;
                            }

                            //if the connection info is not the same
                            if (!connection.getConnectionInfo().equals(info)) //connection cannot be reused
                            {
                                connection = null; //abandon it for the moment
                            } else //remove the connection as we will use it now.
                            {
                                iter.remove();
                            }
                        }
                        // With no exact match, the fallback is removed from the idle list and
                        // used; if there is no fallback either, connection stays null.
                        connection = (connection == null && secondChance != null) ? _availableConnections.remove(secondChance) ? secondChance : null : connection;

                        if (connection == null) {
                            // At the limit, the longest-idle connection is invalidated so that
                            // createConnection below can open one that matches.
                            if (_openedConnections.size() >= _properties._maxActive) {
                                if (LOGGING)
                                    LOGGER.log(Level.FINER, "Closing connection to open one for [{0}]", info);
                                invalidateConnection(_availableConnections.remove(_availableConnections.size() - 1));
                            }
                            // A DatastoreException from a failed open, after its retries, leaves
                            // this method unhandled.
                            connection = createConnection(info, false);
                        }
                    }
                }
            }

            synchronized (_availableConnections) {
                // Timeouts are counted only when a wait was configured; every failure is counted.
                // Leaving the loop because _closing was set also ends here with null and throws.
                if (connection == null && _properties._maxWait != 0)
                    _totalAllocationTimeouts++;

                if (connection == null) {
                    _totalAllocationFailures++;
                    throw PackageHelper.logException(getClass().getName(), "allocateConnection", new DatastoreException("CANT_ALLOCATE_CONNECTION",
                            new Object[]{info}
                    ));
                }
                _totalAllocations++;
            }
            if (LOGGING)
                LOGGER.entering(ConnectionPool.class.getName(), "allocateConnection", connection);
            return connection;
        }

        /**
         * Returns the connection to the front of the available list.
         *
         * @param connection
         */
        public void releaseConnection(Connection connection) {
            if (LOGGING)
                LOGGER.entering(ConnectionPool.class.getName(), "releaseConnection(Connection)", connection);
            synchronized (_availableConnections) {
                if (_openedConnections.contains(connection)) {
                    if (LOGGING)
                        LOGGER.log(Level.FINEST, "There are [{0}] connections, [{1}] are available", new Object[] { new Integer(_openedConnections.size()),
                                new Integer(_availableConnections.size()) });
                    _availableConnections.add(0, connection);
                    // A queued waiter is dequeued before it is interrupted, so its catch block
                    // finds itself gone and looks for this connection. Shrinking is skipped while
                    // threads wait, so the connection they need is not closed.
                    if (!_requestQueue.isEmpty()) {
                        // there are pending requests
                        final Thread thread = _requestQueue.removeFirst();
                        thread.interrupt();
                    } else {
                        shrinkToCorePoolSize();
                    }
                } else if (LOGGING) {
                    LOGGER.log(Level.WARNING, "Cannot release connection [{0}], not in pool for [{1}]", new Object[] { connection,
                            _name });
                }
            }
            if (LOGGING)
                LOGGER.exiting(ConnectionPool.class.getName(), "releaseConnection(Connection)");
        }

        /**
         * Invalidate the connection to prevent reuse.
         *
         * @param connection
         */
        public void invalidateConnection(Connection connection) {
            if (LOGGING)
                LOGGER.entering(ConnectionPool.class.getName(), "invalidateConnection(Connection)", connection);
            if (LOGGING)
                LOGGER.log(Level.FINEST, "There are [{0}] connections, [{1}] are available", new Object[] { new Integer(_openedConnections.size()),
                        new Integer(_availableConnections.size()) });
            synchronized (_availableConnections) {
                _openedConnections.remove(connection);
                _availableConnections.remove(connection);
                try {
                    connection.close();
                } catch (DatastoreException e) {
                    if (LOGGING)
                        LOGGER.log(Level.SEVERE, "Exception closing invalidated connection on datastore [{0}]: [{1}]", new Object[] { _name,
                                e.getMessage() });
                }
                _totalInvalidatedConnections++;
            }
            if (LOGGING)
                LOGGER.exiting(ConnectionPool.class.getName(), "invalidateConnection(Connection)");
        }

        /**
         * Returns null without trying when _maxActive connections are open and ignore is false.
         * Each attempt builds a new Connection on a copy of info. After a failed open, it sleeps
         * _connectRetryWait and tries again until _connectRetryCount retries are used: a count of
         * 2 gives 3 attempts, and then the last exception is rethrown. The pool lock is held
         * throughout, so other pool calls block during retries.
         */
        private Connection createConnection(ConnectionInfo info, boolean ignore) {
            if (LOGGING)
                LOGGER.entering(ConnectionPool.class.getName(), "createConnection(ConnectionInfo)");
            Connection connection = null;
            synchronized (_availableConnections) {
                if (_openedConnections.size() < _properties._maxActive || ignore) {
                    int retryCount = 0;
                    while (connection == null) {
                        try {
                            connection = new Connection((ConnectionInfo) info.cloneMe(),
                                    PooledConnectionFactory.this,
                                    ConnectionPool.this);
                            connection.open(_properties._connectTimeout, _properties._networkTimeout);
                            if (LOGGING) LOGGER.log(Level.FINEST, "Connection [{0}] created for [{1}]",
                                    new Object[]{connection, info});

                            // Registered only after open succeeds, so a failed attempt never takes
                            // a pool slot.
                            if (!ignore) _openedConnections.add(connection); //don't put this connection to the pool
                        } catch (DatastoreException e) {
                            if (retryCount < _properties._connectRetryCount) {
                                if (LOGGING)
                                    LOGGER.log(Level.SEVERE, "Exception opening connection on datastore [{0}], attempt [{1}]: [{2}]", new Object[] { info,
                                            new Integer(retryCount), e.getMessage() });
                                connection = null;
                                retryCount++;
                                _totalConnectionRetries++;
                                try {
                                    // An interrupt here is swallowed and the next attempt runs at
                                    // once.
                                    Thread.sleep(_properties._connectRetryWait);
                                } catch (InterruptedException ignoreEx) {
                                }
                            } else {
                                _totalConnectionFailures++;
                                throw e;
                            }
                        }
                    }
                }
            }
            if (LOGGING)
                LOGGER.exiting(ConnectionPool.class.getName(), "createConnection(ConnectionInfo)", connection);
            return connection;
        }

        /**
         * Invalidates all idle connections.
         */
        public void closeIdleConnections() {
            synchronized (_availableConnections) {
                // Copied to an array first because invalidateConnection removes entries from the
                // list being walked.
                Connection[] idleCons = _availableConnections.toArray(new Connection[_availableConnections.size()]);
                for (int i = 0; i < idleCons.length; i++) {
                    invalidateConnection(idleCons[i]);
                }
            }
        }

        /**
         * Shrinks down to core pool size by invalidating available connections
         * that have been idle longer than idleTimeout.
         * This method should be called only in synchronized(_availableConnections) section.
         */
        private void shrinkToCorePoolSize() {
            // Does nothing when core size equals max. It walks idle connections from the end, the
            // longest released, and invalidates them while more than core size are open. It stops
            // at the first connection used within idleTimeout. For example, with core 2, 5 opened,
            // idleTimeout 60 s and idle list [A, B, C, D] where C and D were last used 90 s ago
            // and B 10 s ago, it closes D and C and stops at B with 3 open. Allocated connections
            // count toward core size, so the pool never shrinks below the number in use.
            if (_properties.getCorePoolSize() < _properties.getMaxActive()) {
                synchronized (_availableConnections) {
                    final Connection[] availCons = _availableConnections.toArray(new Connection[_availableConnections.size()]);
                    long bestBefore = System.currentTimeMillis() - _properties.idleTimeout;
                    for (int i = availCons.length - 1;
                         i >= 0 &&
                                 _openedConnections.size() > _properties.getCorePoolSize() &&
                                 availCons[i].getLastUsedTimestamp() < bestBefore;
                         i--) {
                        invalidateConnection(availCons[i]);
                    }
                }
            }
        }
    }

    /**
     * Returns the batch size given to the constructor.
     */
    @Override
    public int getDefaultLoidBatchSize() {
        return defaultLoidBatchSize;
    }

    /**
     * Returns the one generator factory created with this connection factory.
     */
    @Override
    public LoidGeneratorFactory getLoidGeneratorFactory() {
        return loidGeneratorFactory;
    }
}
