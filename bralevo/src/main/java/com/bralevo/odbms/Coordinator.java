package com.bralevo.odbms;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.jmx.TransactionInfo;
import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.NetStatistics;
import com.bralevo.odbms.net.RPC_TR_COUNT;
import com.bralevo.odbms.net.RPC_TR_DONE_RECOVERY;
import com.bralevo.odbms.net.RPC_TR_GETCOORD;
import com.bralevo.odbms.net.RPC_TR_GETINFO;
import com.bralevo.odbms.net.RPC_TR_INFO_Generic;
import com.bralevo.odbms.net.RPC_TR_PARTCNT;
import com.bralevo.odbms.util.DatabaseURLParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Abstract base class of all concrete coordinator classes. Keeps track of all
 * datastore connections associated with a particular session. Contains logic
 * to recover pending transactions.
 */
public abstract class Coordinator {

    protected static final boolean LOGGING = PackageHelper.isLogging();

    protected static final Logger LOGGER = PackageHelper.getLogger();

    protected static final String LOGNAME = Coordinator.class.getName();

    protected static final Connection[] EMPTY_CONNECTION_ARRAY =
            new Connection[0];

    protected final ConnectionFactory _factory;

    protected final NetStatistics _statistics;

    protected final DatastoreManagerImp datastoreManager;
    private final ExecutorService executor;
    private final ExecutorService secondExecutor;

    /**
     * Connection info of all datastores.
     */
    protected ConnectionInfo[] _connectionInfo;

    /**
     * Cache for internal use only.
     */
    protected DatastoreInfo[] _datastoreInfo;

    /**
     * Maps datastore info to the connection info for that database.
     */
    protected final Map<DatastoreInfo, ConnectionInfo> _connectionInfoMap = new HashMap<DatastoreInfo, ConnectionInfo>();

    /**
     * An alternative transaction name. Most of the time it will be null.
     */
    private String txName;

    /**
     * Recovery pending flags returned by beginTransaction.
     */
    public static final int NO_RECOVERY_NEEDED = 0;
    public static final int RECOVER_FIRST = 1;
    public static final int RECOVER_SECOND = 2;

    /**
     * Throws a DatastoreException if a database is referenced more than once.
     */
    protected Coordinator(DatastoreManagerImp dm,
            ConnectionInfo[] info, ConnectionFactory f,
            NetStatistics statistics) {
        datastoreManager = dm;
        executor = dm.getExecutor(true);
        secondExecutor = dm.getExecutor(false);
        _factory = f;
        _statistics = statistics;
        _connectionInfo = info;

        DatastoreInfo dinfo = null;
        _datastoreInfo = new DatastoreInfo[info.length];
        // Two ConnectionInfo entries that resolve to the same DBID are rejected. _datastoreInfo[i]
        // always belongs to info[i].
        Set dbIds = new HashSet(info.length);

        for (int i = 0; i < info.length; i++) {
            dinfo = _factory.getDatastoreInfo(info[i]);

            if (dbIds.contains(dinfo.getDBID())) {
                throw new DatastoreException("Database  " + info[i].getName()
                        + " referenced multiple times in "
                        + "the connection URL.");
            }

            dbIds.add(dinfo.getDBID());
            // The lookup in getConnectionInfo depends on DatastoreInfo's equals and hashCode.
            _connectionInfoMap.put(dinfo, info[i]);
            _datastoreInfo[i] = dinfo;
        }
    }

    /**
     * Connection factory used by this coordinator.
     */
    public final ConnectionFactory getConnectionFactory() {
        return _factory;
    }

    /**
     * Return true if the current transaction is active. Only applies to
     * Coordinator associated with a connection.
     */
    public abstract boolean isActive();

    /**
     * Attempts to start a transaction on all datastores forced.
     */
    public abstract void beginForced();

    /**
     * Attempts to commit a transaction on all datastores forced.
     */
    public abstract void commitForced();

    /**
     * Attempts to start a transaction on all datastores. Only applies to
     * Coordinator associated with a connection.
     */
    public abstract void begin(DatastoreInfo info);

    /**
     * Attempts to roll back a transaction on all datastores. Only applies
     * to Coordinator associated with a connection.
     */
    public abstract void rollback(TransactionCallbacks cb);

    /**
     * Attempts to commit a transaction on all datastores. Only applies
     * to Coordinator associated with a connection.
     */
    public abstract void commit(TransactionCallbacks cb);

    /**
     * If all datastores support JTA return true. Otherwise return false.
     */
    public abstract boolean isCommitValid();

    /**
     * Allocate a connection to a datastore.
     */
    public abstract Connection getConnection(DatastoreInfo dsinfo);

    /**
     * Allocate connections to all datastores.
     */
    public abstract Connection[] getAllConnections();

    /**
     * Connect to the given datastore if it is not already connected.
     */
    public abstract void connect(ConnectionInfo ci);

    /**
     * Disconnect from the given datastore. Returns the ConnectionInfo that
     * was used if any or null if no connection was active.
     */
    public abstract ConnectionInfo disconnect(DatastoreInfo dsinfo);

    /**
     * Retrieve the first DatastoreInfo. Only applies to Coordinator associated
     * with a connection.
     */
    public abstract DatastoreInfo getPrimaryDatastoreInfo();

    /**
     * Retrieve the session name. Only applies to Coordinator
     * associated with a connection.
     */
    public abstract String getSessionName();

    /**
     * Get all XA resources.
     */
    public abstract XAResource[] getXAResources();

    /**
     * Replace the XAResources in the coordinator. The XAResources are quasi
     * transaction enlisted in a particular transaction.
     */
    public abstract void replaceXAResources(XAResourceImpl[] xaresources);

    /**
     * Closed the XAResources in the DatabaseCoordinator. The XAResources are
     * quasi transaction enlisted in a particular transaction.
     */
    public abstract void closeXAResources();

    /**
     * Set the JTAListener used when a JTA transaction completes. Only applies
     * to Coordinator associated with a connection.
     */
    public abstract void setJTAListener(JTAListener listener);

    /**
     * Sets the schema change listener for this coordinator.
     *
     * @param listener
     *            schema change listener
     */
    public abstract void setSchemaChangeListener(SchemaChangeListener listener);

    /**
     * Set the session name on the connection info of all datastores.
     */
    public final void setSessionName(String sessionName) {
        // Changes only the local connection info. Nothing is sent to the datastore here.
        for (int i = 0; i < _connectionInfo.length; i++) {
            _connectionInfo[i].setSessionName(sessionName);
        }
    }

    public boolean send(final IRequest[] requests, boolean primaryExecutor) {
        boolean success = true;

        if(LOGGING) LOGGER.entering(LOGNAME, "send", new Integer(requests.length));

        // The flag picks one of the manager's two executors. A null executor falls back to the
        // sequential blocking path below.
        final ExecutorService exec = primaryExecutor ? executor : secondExecutor;

        if(exec != null) {
            DatastoreException collectedExc = null;
            Collection<Callable<Boolean>> tasks = new ArrayList<Callable<Boolean>>(requests.length);

            for (final IRequest request : requests) {
                tasks.add(request);
            }

            List<Future<Boolean>> results = null;
            try {
                // All requests run as tasks; the null check made on the blocking path is not made
                // here.
                results = exec.invokeAll(tasks); // this blocks until all requests are finished
            } catch (Exception exc) { // real exceptions will be caught when calling get
                if (exc instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new DatastoreException("exception during invokeAll()", exc);                
            }  

            // All results are drained even after a failure, so every task has finished before
            // returning. Only the first exception is kept, and it is thrown after the loop.
            // Success is the AND of all task results.
            for (Future<Boolean> result : results) {
                try {
                    success &= result.get().booleanValue();
                } catch (InterruptedException iexc) {
                    if(collectedExc == null) {
                        collectedExc = new DatastoreException("exception while getting retval", iexc);
                    }
                } catch (ExecutionException exc) {
                    if(collectedExc == null) {
                        collectedExc = new DatastoreException("exception while getting retval", exc.getCause());
                    }
                }
            }

            if(collectedExc != null) {
                throw collectedExc;
            }
        } else {
            // All requests are sent before any reply is read, so they are in flight together. Null
            // entries are skipped, and a send I/O error makes the result false.
            for (int i = 0; i < requests.length; i++) {
                IRequest request = requests[i];

                if(request != null) {
                    try {
                        request.send();
                    } catch (IOException exc) {
                        if(LOGGING) LOGGER.log(Level.FINEST, "I/O exception occured during blocking send for [{0}]", request.getRequestOwner());
                        success = false;
                    }
                }
            }

            for (int i = 0; i < requests.length; i++) {
                IRequest request = requests[i];

                // Replies are read only for requests that recorded no exception. A nonzero receive
                // result or an I/O error makes the result false.
                if(request != null && request.getException() == null) {
                    try {
                        if(request.receive() != 0) {
                            success = false;
                        }
                    } catch (IOException exc) {
                        if(LOGGING) LOGGER.log(Level.FINEST, "I/O exception occured during blocking receive for [{0}]", request.getRequestOwner());
                        success = false;
                    }
                }
            }
        }

        if(LOGGING) LOGGER.exiting(LOGNAME, "send", new Boolean(success));

        return success;
    }

    /**
     * Begin a transactional or non transactional connection. Returns the
     * recovery pending flags reported by the datastore.
     */
    protected int beginTransaction(Connection connection, long id,
            int checkpoint, boolean clearORepObj, Xid xid) {
        // Cleans up the connection on a schema change by default.
        return beginTransaction(connection, id, checkpoint,
                clearORepObj, xid, true);
    }

    protected int beginTransaction(Connection connection, long id,
        int checkpoint, boolean clearORepObj, Xid xid,
        boolean cleanupOnSchemaModification) {
        if(LOGGING) LOGGER.entering(LOGNAME, "beginTransaction(connection, id, checkpoint)", 
                new Object[] {connection.getConnectionInfo(), DatastoreLoid.asString(id), new Integer(checkpoint)});

        int recovery = NO_RECOVERY_NEEDED;

        try {
            IRequest request = connection.getTxnBeginLogRequest(
                    getTxName(
                            connection.getConnectionInfo().getUserName(true)),
                    connection.getConnectionInfo().getCoordinatorName(),
                    false, checkpoint,
                    xid != null ? 1800 : 0, XAUtils.toBytes_4(xid),
                    id, clearORepObj, _statistics);

            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "beginTransaction", request, connection.getConnectionInfo(), connection.getDatastoreInfo());

            // The connection is marked active before the schema check, so the cleanup rollback has
            // a transaction to end. rollbackTransaction then marks it inactive.
            connection.setActive(id, checkpoint);

            // The recovery flags are lost if the schema check below throws.
            recovery = request.isRecoveryPending();

            if (!connection.getSchemaVersionHolder().validate(
                    request.getSchemaVersion())) {
                // When cleanup is off, the connection is left active and unreleased, and the
                // caller owns its cleanup.
                if (cleanupOnSchemaModification) {
                    this.rollbackTransaction(connection, true);
                    _factory.releaseConnection(connection);
                }
                throw new SchemaChangeException(
                        "SCHEMA_MODIFICATION_DETECTED");
            }
        } catch (IOException exc) {
            throw PackageHelper.logException(LOGNAME, "begin", new DatastoreException(exc, connection.getConnectionInfo().getName()));
        }

        if(LOGGING) LOGGER.exiting(LOGNAME, "beginTransaction", new Integer(recovery));
        return recovery;
    }

    protected void rollbackTransaction(Connection connection,
            boolean freeResources) {
        if(LOGGING) LOGGER.entering(Connection.class.getName(), "rollbackTransaction", connection);

        try {
            connection.reserveLoid(_statistics);

            IRequest request = connection.getTxnRollbackRequest(
                    connection.getTransactionId(), freeResources, _statistics);

            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "rollbackTransaction", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
        } catch (IOException exc) {
            throw PackageHelper.logException(LOGNAME, "rollbackTransaction", new DatastoreException(exc, connection.getConnectionInfo().getName()));
        } finally {
            // The connection is marked inactive even when the rollback request fails or throws.
            connection.setInactive();
        }
        if(LOGGING) LOGGER.exiting(Connection.class.getName(), "rollbackTransaction");
    }

    /**
     * Release the given connection. The connection will first be rolled back if
     * it is active.
     */
    public void releaseNonTransactionalConnection(Connection connection) {
        if(LOGGING) LOGGER.entering(LOGNAME, "releaseNonTransactionalConnection", connection);

        // An active connection is rolled back with resources freed before it goes back to the
        // factory.
        if (connection.isActive()) {
            rollbackTransaction(connection, true);
        }

        _factory.releaseConnection(connection);

        if(LOGGING) LOGGER.exiting(LOGNAME, "releaseNonTransactionalConnection");
    }

    /**
     * Allocate a connection to the given database. Returns a connection that
     * is active. You can use this to execute a non transactional request.
     */
    public Connection getNonTransactionalConnection(ConnectionInfo ci) {
        if(LOGGING) LOGGER.entering(LOGNAME, "getNonTransactionalConnection", ci);

        Connection connection = _factory.allocateConnection(ci);
        connection.setDatastoreManager(datastoreManager);

        // An allocated connection may already be active. A transaction is begun only if it is not,
        // with checkpoint 0, no xid and clearORepObj set.
        if (!connection.isActive()) {
            try {
                beginTransaction(connection, connection.getNewLoid(_statistics), 0, true, null);
            } catch (SchemaChangeException exc) {
                // already rolled back and released by beginTransaction
                throw exc;
            } catch (RuntimeException exc) {
                _factory.releaseConnection(connection);
                throw exc;
            }
        }

        if(LOGGING) LOGGER.exiting(LOGNAME, "getNonTransactionalConnection", connection);
        return connection;
    }

    /**
     * Retrieve the connection info for the given datastore info. Returns
     * null if not found.
     */
    public ConnectionInfo getConnectionInfo(DatastoreInfo dinfo) {
        return _connectionInfoMap.get(dinfo);
    }

    /**
     * Get the connection info array.
     */
    public final ConnectionInfo[] getAllConnectionInfo() {
        return _connectionInfo;
    }

    /**
     * Get the datastore info array.
     */
    public final DatastoreInfo[] getAllDatastoreInfo() {
        return _datastoreInfo;
    }

    /**
     * Return true if we are connected to more than one datastore.
     */
    public final boolean isDistributed() {
        // True only for two or more datastores. A single datastore or none counts as not
        // distributed.
        return _connectionInfo.length > 1;
    }

    /**
     * Return the alternative transaction name if set, otherwise the given
     * default name.
     *
     * @param defaultName
     *            Will be returned if transaction name is null (normal case).
     * @see #setTxName(java.lang.String) 
     */
    public final String getTxName(String defaultName) {
        // A non-null alternative name overrides the default for every begin issued by this
        // coordinator, recovery probes included.
        if (txName != null) {
            return txName;
        }
        return defaultName;
    }

    /**
     * Set an alternative default transaction string to be passed to the
     * datastore associated to this coordinator.
     *
     * @param name
     *            The new tx name. If null the default name is used.
     */
    public final void setTxName(String name) {
        txName = name;
    }

    /**
     * Update the session name for the given connection. The name is only
     * sent to the datastore if it differs from the current one.
     */
    protected final void updateSessionNameIfNeeded(Connection con, String sname) {
        // A null name only clears the local value and sends nothing to the datastore.
        if (sname == null) {
            if (con.getConnectionInfo().getSessionName() != null) {
                con.getConnectionInfo().setSessionName(null);
            }
        } else {
            if (!sname.equals(con.getConnectionInfo().getSessionName())) {
                // The request is sent before the local name is updated, so a failure leaves the
                // old name in place.
                modifySessionName(con, sname);
                con.getConnectionInfo().setSessionName(sname);
            }
        }
    }

    private void modifySessionName(Connection connection, String name) {
        try {
            IRequest request = connection.getSessionNameRequest(name, null);

            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "set session name", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
        } catch (IOException ioe) {
            throw PackageHelper.logException(LOGNAME, "set session name", new DatastoreException(ioe, connection.getConnectionInfo().getName()));
        }
    }

    /**
     * Resolves the pending transactions on the socket channels indicated by
     * the recovery pending flags in partners.
     */
    protected final void resolvePendingTransactions(Connection connection,
            ConnectionInfo primaryConnectionInfo,
            int partners) throws IOException {

        // partners is a bit set. RECOVER_FIRST selects socket channel 0 and RECOVER_SECOND selects
        // channel 1, so a value of 3 resolves both, channel 0 first.
        if ((partners & RECOVER_FIRST) > 0) {
            resolvePendingTxn(connection, primaryConnectionInfo, 0);
        }

        if ((partners & RECOVER_SECOND) > 0) {
            resolvePendingTxn(connection, primaryConnectionInfo, 1);
        }
    }

    /**
     * Resolves the pending transactions of the given socket channel by
     * committing or rolling them back on all participants, then resolves the
     * transactions of the other coordinators.
     */
    protected final void resolvePendingTxn(Connection coordinatorConnection,
            ConnectionInfo coordinatorConnectionInfo,
            int socketChannelIdx) throws IOException {

        if(LOGGING) LOGGER.entering(LOGNAME, "resolvePendingTransactions");
        if(LOGGING) LOGGER.log(Level.FINEST, "Resolving pending transactions for [{0}]", coordinatorConnectionInfo);

        RPC_TR_COUNT count = new RPC_TR_COUNT(coordinatorConnection.getSocketChannel(socketChannelIdx), _statistics);

        // Polls once a second for as long as the datastore answers SM_TR_RECOVERING, with no retry
        // limit. An interrupt is consumed and polling simply continues.
        while(true) {
            count.execute();

            if(count.getError() != DatastoreErrorCodes.SM_TR_RECOVERING.getCode()) {
                break;
            }

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException exc) {
                // In case the Thread is interrupted, try retrieving number of tx again next iteration.
            }
        }

        // Any error other than SM_TR_RECOVERING throws here, before the count is used.
        PackageHelper.throwIfDatastoreError(LOGNAME, "resolvePendingTransactions", count, coordinatorConnectionInfo, null);

        RPC_TR_INFO_Generic rpc = null;
        // Starts empty so that a count of zero skips straight to the other coordinators.
        RPC_TR_INFO_Generic.TransactionInfo[] txns = new RPC_TR_INFO_Generic.TransactionInfo[0];

        // This loop repeats only on SM_TR_WRONG_COUNT: the count is fetched again (waiting out
        // SM_TR_RECOVERING) and the info is re-read with the new count. Any other result ends it
        // after one pass, and a recount of zero ends it with txns still empty.
        while (count.getCount() > 0) {
            if(LOGGING) LOGGER.log(Level.FINEST, "[{0}] transactions pending", new Integer(count.getCount()));

            rpc = new RPC_TR_INFO_Generic(coordinatorConnection.getSocketChannel(socketChannelIdx),
                    count.getCount(), false, _statistics);
            rpc.execute();

            if (rpc.getError() == DatastoreErrorCodes.SM_TR_WRONG_COUNT.getCode()) {
                // SM_TR_WRONG_COUNT error requires retrieving count of
                // pending transactions again.
                do {
                    count.execute();

                    if(count.getError() != DatastoreErrorCodes.SM_TR_RECOVERING.getCode()) {
                        break;
                    }

                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException exc) {
                        // In case the Thread is interrupted, try retrieving number of tx again next iteration.
                    }
                } while (true);
                PackageHelper.throwIfDatastoreError(LOGNAME, "resolvePendingTransactions", count, coordinatorConnectionInfo, null);
                continue;
            }

            PackageHelper.throwIfDatastoreError(LOGNAME, "resolvePendingTransactions", rpc, coordinatorConnectionInfo, coordinatorConnection.getDatastoreInfo());

            txns = rpc.getInfo();
            break;
        }

        for (int i = 0; i < txns.length; i++) {
            if(LOGGING) LOGGER.log(Level.FINEST, "Resolving transaction [{0}]", DatastoreLoid.asString(txns[i].transaction));

            RPC_TR_PARTCNT partcnt = new RPC_TR_PARTCNT(
                    coordinatorConnection.getSocketChannel(socketChannelIdx),
                    txns[i].transaction, txns[i].checkpoint,
                    _statistics);

            partcnt.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "resolvePendingTransactions", partcnt,
                    coordinatorConnectionInfo, coordinatorConnection.getDatastoreInfo());

            // With no participants, only the primary connection is resolved for this transaction.
            if (partcnt.getCount() > 0) {
                if(LOGGING) LOGGER.log(Level.FINEST, "Transaction [{0}] has [{1}] participants",
                        new Object[]{DatastoreLoid.asString(txns[i].transaction),
                                     new Integer(partcnt.getCount())});

                RPC_TR_GETINFO getinfo = new RPC_TR_GETINFO(
                        coordinatorConnection.getSocketChannel(socketChannelIdx),
                        txns[i].transaction, txns[i].checkpoint,
                        partcnt.getCount(), _statistics);
                getinfo.execute();

                // A not-found answer here skips this transaction entirely, so neither its
                // participants nor the primary connection are resolved and no done log is sent for
                // it.
                if (getinfo.getError() == DatastoreErrorCodes.SM_TR_NOTFOUND.getCode()) {
                    continue;
                }

                PackageHelper.throwIfDatastoreError(LOGNAME, "resolvePendingTransactions", getinfo,
                        coordinatorConnectionInfo, coordinatorConnection.getDatastoreInfo());

                String[] participants = getinfo.getParticipants();

                for (int j = 0; j < participants.length; j++) {
                    if(LOGGING) LOGGER.log(Level.FINEST, "Resolving participant [{0}]", participants[j]);

                    // participants of the form FTS[primary:replica] name a database with its partner
                    Database database = null;
                    Database replicaDatabase = null;

                    // The participant string has the form "FTS[x:y]". substring(4, length - 1)
                    // leaves "x:y", and splitting on ':' gives the primary "x" and the replica
                    // "y". Each part gets the coordinator's port appended before parsing.
                    if(participants[j].startsWith("FTS[")) {
                        String[] databaseURLs = participants[j].substring(4, participants[j].length() - 1).split(":");

                        database = DatabaseURLParser.parseURL(databaseURLs[0] + ":" +
                                                              coordinatorConnectionInfo.getDatabase(true).getPort());

                        replicaDatabase = DatabaseURLParser.parseURL(databaseURLs[1] + ":" +
                                                                     coordinatorConnectionInfo.getDatabase(true).getPort());

                        ((DatabaseImpl)database).setFTSPartner(replicaDatabase);

                    } else {
                        database = DatabaseURLParser.parseURL(participants[j] + ":" +
                                coordinatorConnectionInfo.getDatabase(true).getPort());
                    }

                    // The participant connection reuses the coordinator's user name, password,
                    // session name and client PID. The replica is given the same credentials.
                    ConnectionInfo connectionInfo = new ConnectionInfo(database,
                            coordinatorConnectionInfo.getUserName(true),
                            coordinatorConnectionInfo.getPassword(true),
                            coordinatorConnectionInfo.getSessionName(),
                            replicaDatabase,
                            coordinatorConnectionInfo.getUserName(true),
                            coordinatorConnectionInfo.getPassword(true),
                            coordinatorConnectionInfo.getClientPID());
                    Connection c = new Connection(connectionInfo, _factory, new SchemaVersionHolder());
                    c.open(0, 0);

                    // The temporary participant connection is closed even when resolving throws.
                    // It is opened before the try, so a failing open leaves nothing to close.
                    try {
                        resolveTransaction(c, txns[i].transaction, txns[i].flags);
                    } finally {
                        c.close();
                    }
                }
            }

            if(LOGGING) LOGGER.log(Level.FINEST, "Resolving primary connection [{0}]", coordinatorConnection);
            // The primary is resolved only after every participant of this transaction has been
            // handled.
            resolveTransaction(coordinatorConnection, txns[i].transaction, txns[i].flags);

            // committed transactions get a done log
            if((txns[i].flags & 4) != 0) {
                if(LOGGING) LOGGER.log(Level.FINEST, "Sending commit done log to primary connection [{0}]", coordinatorConnection);
                IRequest request = coordinatorConnection.getTxnDoneLogRequest(txns[i].transaction, txns[i].checkpoint, _statistics);

                request.execute();
                PackageHelper.throwIfDatastoreError(LOGNAME, "resolvePendingTransactions", request,
                        coordinatorConnectionInfo, coordinatorConnection.getDatastoreInfo());
            }

        }

        // Once its own pending transactions are done, this channel is asked for other
        // coordinators. Each one gets a short-lived connection and a probe transaction, and any
        // recovery flags reported by that probe are resolved recursively through
        // resolvePendingTransactions.
        RPC_TR_GETCOORD getcoord = new RPC_TR_GETCOORD(coordinatorConnection.getSocketChannel(socketChannelIdx), 
                _statistics);
        getcoord.execute();
        PackageHelper.throwIfDatastoreError(LOGNAME, "resolvePendingTransactions", getcoord,
                coordinatorConnectionInfo, coordinatorConnection.getDatastoreInfo());

        if (getcoord.getCoordinators() != null) {
            String[] coordinators = getcoord.getCoordinators();
            if(LOGGING) LOGGER.log(Level.FINEST, "Resolving transactions in [{0}] coordinators", new Integer(coordinators.length));

            for (int i = 0; i < coordinators.length; i++) {
                if(LOGGING) LOGGER.log(Level.FINEST, "Opening connection to [{0}]", coordinators[i]);

                Database database = DatabaseURLParser.parseURL(coordinators[i] + ":" +
                        coordinatorConnectionInfo.getDatabase(true).getPort());

                // Unlike participant connections, this connection info carries only the user name
                // and password.
                Connection c = new Connection(
                        new ConnectionInfo(database,
                                coordinatorConnectionInfo.getUserName(true),
                                coordinatorConnectionInfo.getPassword(true)),
                        _factory, new SchemaVersionHolder());
                c.open(0, 0);

                try {
                    long id = c.getNewLoid(_statistics);

                    if(LOGGING) LOGGER.fine("Beginning transaction");

                    IRequest request = c.getTxnBeginLogRequest(
                            getTxName(
                                    coordinatorConnectionInfo.getUserName(true)),
                            coordinatorConnectionInfo.getCoordinatorName(),
                            false, 0, 0, null, id, true, _statistics);

                    request.execute();
                    PackageHelper.throwIfDatastoreError(LOGNAME, "resolvePendingTransactions",
                            request, coordinatorConnectionInfo, coordinatorConnection.getDatastoreInfo());

                    int recovery = request.isRecoveryPending();

                    if (recovery != NO_RECOVERY_NEEDED) {
                        if(LOGGING) LOGGER.log(Level.FINEST, "Resolving pending transactions in coordinator [{0}]",
                                coordinators[i]);

                        resolvePendingTransactions(c, coordinatorConnectionInfo,
                                recovery);
                    }

                    if(LOGGING) LOGGER.finest("Rolling back transaction");
                    // The probe transaction exists only to obtain the recovery flags. It is always
                    // rolled back, with resources freed, before the connection closes.
                    request = c.getTxnRollbackRequest(id, true, _statistics);
                    request.execute();
                    PackageHelper.throwIfDatastoreError(LOGNAME, "resolvePendingTransactions", request,
                            coordinatorConnectionInfo, coordinatorConnection.getDatastoreInfo());
                } finally {
                    c.close();
                }
            }
        }

        // Done-recovery is sent last, only after every pending transaction and every other
        // coordinator has been resolved. Any exception thrown earlier means it is never sent.
        RPC_TR_DONE_RECOVERY doneRecovery = new RPC_TR_DONE_RECOVERY(
                coordinatorConnection.getSocketChannel(socketChannelIdx), 
                _statistics);
        doneRecovery.execute();
        PackageHelper.throwIfDatastoreError(LOGNAME, "resolvePendingTransactions", doneRecovery,
                coordinatorConnectionInfo, coordinatorConnection.getDatastoreInfo());
        if(LOGGING) LOGGER.exiting(LOGNAME, "resolvePendingTransactions");
    }

    protected final void resolveTransaction(Connection connection, long transaction,
             int flags) throws IOException {
        if(LOGGING) LOGGER.entering(LOGNAME, "resolveTransaction", 
                new Object[] {connection.getConnectionInfo(), DatastoreLoid.asString(transaction), new Integer(flags)});
        
        if(LOGGING) LOGGER.log(Level.FINEST, "Resolving transaction [{0}] for [{1}]", 
                new Object[] {DatastoreLoid.asString(transaction), connection.getConnectionInfo()});

        IRequest request = getTxnRollbackRequest(connection, transaction, flags);

        if (request != null) {
            int error = request.execute();

            // A transaction the datastore no longer knows is only logged. Every other error
            // throws. A null request sends nothing.
            if (error != DatastoreErrorCodes.SM_TR_NOTFOUND.getCode()) {
                PackageHelper.throwIfDatastoreError(LOGNAME, "resolveTransaction", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
            } else {
                if(LOGGING) LOGGER.log(Level.WARNING, "Pending transaction not found [{0}]", DatastoreLoid.asString(transaction));            
            }
        }
        
        if(LOGGING) LOGGER.exiting(LOGNAME, "resolveTransaction");
    }

    /**
     * Builds the request resolving a pending transaction from its state flags
     * and records the transaction as recovered. Returns null if nothing is to
     * be sent.
     */
    private IRequest getTxnRollbackRequest(Connection connection,
            long transaction, int flags) {
        IRequest request = null;

        boolean externallyControlled = ((flags & 0x10) != 0);

        TransactionInfo.State txState;

        // The bits are tested in a fixed order, so the first match decides the state: 8 before 4
        // before 1 before 2. For example, flags 0x0C give DONE with no request, and flags 0x12
        // give COMMIT1 with no request because the transaction is externally controlled.
        if ((flags & 8) != 0) {
            txState = TransactionInfo.State.DONE;
        } else if ((flags & 4) != 0) {
            if(LOGGING) LOGGER.finest("Commiting pending transaction");
            
            txState = TransactionInfo.State.COMMIT2;
            request = connection.getTxnCommitRequest(transaction, 0, false, _statistics);
        } else if ((flags & 1) != 0) {
            if(LOGGING) LOGGER.finest("Rolling back pending transaction");
            
            txState = TransactionInfo.State.ABORT;
            request = connection.getTxnRollbackRequest(transaction, false, _statistics);
        } else if ((flags & 2) != 0) {
            if(LOGGING) LOGGER.finest("Rolling back pending transaction");
            
            txState = TransactionInfo.State.COMMIT1;
            // do not roll back externally controlled transactions
            if(!externallyControlled) {
                request = connection.getTxnRollbackRequest(transaction, false, _statistics);
            }
        } else {
            txState = TransactionInfo.State.UNKNOWN;
            if(LOGGING) LOGGER.log(Level.SEVERE, "Can't recover transaction [{0}]", DatastoreLoid.asString(transaction));
        }

        // Every transaction is recorded as recovered, including the DONE, UNKNOWN and externally
        // controlled cases where no request is sent.
        datastoreManager.addRecoveredTransactions(
                connection.getDatastoreInfo().getDatabase(),
                transaction, txState, externallyControlled);

        return request;
    }

    public final int getNumDatabases() {
        return _connectionInfo.length;
    }
}
