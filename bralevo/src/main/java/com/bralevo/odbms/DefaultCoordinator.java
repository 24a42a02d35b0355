package com.bralevo.odbms;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.NetStatistics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.transaction.xa.XAResource;

/**
 * Coordinator manages transaction coordination for multiple participant databases
 * The coordinator handles local single and multiple participating database
 * 
 */
public final class DefaultCoordinator extends Coordinator {

    /** Transaction status : TX_INACTIVE */
    public static final int TX_INACTIVE = 0;

    /** Transaction status : TX_ACTIVE */
    public static final int TX_ACTIVE = 1;

    /** Transaction status : TX_COMMITTING */
    public static final int TX_COMMITTING = 2;

    /** Transaction status : TX_ROLLING_BACK */
    public static final int TX_ROLLING_BACK = 3;

    /** Map containing the (key, value) pair: (DatastoreInfor, Connection) */
    private final Map<DatastoreInfo, Connection> _connectionMap;

    /**
     * All connections. _connections[_coordinatorIdx] is always the
     * connection for the coordinator.
     **/
    private Connection[] _connections;

    /** Index in the _connections of the coordinator connection */
    private int _coordinatorIdx = 0;

    /** Transaction status */
    private int _status = TX_INACTIVE;

    /** Checkpoint count */
    private int _checkpointCount = 0;

    /** Schema sync time-out */
    private final long _schemaSyncTimeout;

    /**
     * Constructor.
     */
    DefaultCoordinator(DatastoreManagerImp dm, ConnectionInfo connectionInfo,
            ConnectionFactory factory, NetStatistics statistics, long schemaSyncTimeout) {
        this(dm, new ConnectionInfo[] { connectionInfo }, factory, statistics,
                schemaSyncTimeout);
    }

    /**
     * Constructor.
     */
    DefaultCoordinator(DatastoreManagerImp dm, ConnectionInfo[] connectionInfo,
            ConnectionFactory factory, NetStatistics statistics, long schemaSyncTimeout) {
        super(dm, connectionInfo, factory, statistics);

        // Secondary connections are added to this map when the transaction
        // is begun on them.
        _connectionMap = new HashMap<DatastoreInfo, Connection>();

        this._schemaSyncTimeout = schemaSyncTimeout;
    }

    /**
     * Connect to a database.
     */
    public void connect(ConnectionInfo cinfo) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "connect", cinfo);

        DatastoreInfo dinfo = _factory.getDatastoreInfo(cinfo);

        // Connecting an already known database does nothing. Equality is by DatastoreInfo
        // equals().
        if (!_connectionInfoMap.containsKey(dinfo)) {

            _connectionInfoMap.put(dinfo, cinfo);

            _datastoreInfo = (DatastoreInfo[]) addToArray(new DatastoreInfo[_datastoreInfo.length + 1], _datastoreInfo,
                    dinfo);

            _connectionInfo = (ConnectionInfo[]) addToArray(new ConnectionInfo[_connectionInfo.length + 1],
                    _connectionInfo, cinfo);

            // If we have an active transaction then we allocate a new
            // connection and begin the transaction on it.
            if (_status == TX_ACTIVE) {
                Connection connection = _factory.allocateConnection(cinfo);
                connection.setDatastoreManager(datastoreManager);

                // A reused connection may still hold a transaction. It is rolled back before
                // joining the current one.
                if (connection.isActive())
                    rollbackTransaction(connection, true);

                // The new connection joins the coordinator's transaction id, coordinator name and
                // checkpoint count.
                beginTransaction(connection, _connections[_coordinatorIdx].getTransactionId(),
                        _connectionInfo[_coordinatorIdx].getCoordinatorName(), _checkpointCount);

                _connectionMap.put(dinfo, connection);

                // Appending at the end keeps _connections aligned with _connectionInfo and leaves
                // _coordinatorIdx valid.
                _connections = (Connection[]) addToArray(new Connection[_connections.length + 1], _connections,
                        connection);
            }
        } else
            dinfo = null;

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "connect");
    }

    /**
     * Disconnect from the database specified by db.
     * 
     * @return the ConnectionInfo of the database which was disconnected from
     *         null if the DatastoreInfo was not connected.
     */
    public ConnectionInfo disconnect(DatastoreInfo info) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "disconnect", info);

        // Databases can only be removed while no transaction is open.
        if (_status != DefaultCoordinator.TX_INACTIVE){
            throw PackageHelper.logException(LOGNAME, "connect", new DatastoreException("TRANSACTION_ACTIVE"));
        }

        ConnectionInfo cinfo = _connectionInfoMap.remove(info);
        // If the database was not in the map, nothing is changed and null is returned. Removal
        // compares references, so the held instances at the index of cinfo are removed.
        if (cinfo != null) {
            int idx = 0;
            while (_connectionInfo[idx] != cinfo)
                idx++;
            _datastoreInfo = (DatastoreInfo[]) removeFromArray(new DatastoreInfo[_datastoreInfo.length - 1], _datastoreInfo,
                    _datastoreInfo[idx]);
            _connectionInfo = (ConnectionInfo[]) removeFromArray(new ConnectionInfo[_connectionInfo.length - 1], _connectionInfo,
                    cinfo);
            // The coordinator keeps its database; when that one is removed, the first becomes it.
            if (idx < _coordinatorIdx)
                _coordinatorIdx--;
            else if (idx == _coordinatorIdx)
                _coordinatorIdx = 0;
        }

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "disconnect", cinfo);

        return cinfo;
    }

    /**
     * Gets the connection object assigned to the transaction (may be null).
     */
    public Connection getConnection(DatastoreInfo info) {

        // A null info returns the coordinator connection only while _connections is allocated and
        // long enough. Otherwise it falls through to the map lookup, which yields null.
        if (info == null && _connections != null && _connections.length > _coordinatorIdx)
            return _connections[_coordinatorIdx];

        if (_connections != null && _datastoreInfo[_coordinatorIdx].equals(info))
            return _connections[_coordinatorIdx];

        return _connectionMap.get(info);
    }

    /**
     * Gets all connections.
     */
    public Connection[] getAllConnections() {
        return _connections == null ? EMPTY_CONNECTION_ARRAY : _connections;
    }

    /**
     * Begins a transaction on the coordinator connection only.
     */
    public void beginForced() {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "beginForced");

        // Only the coordinator connection is begun. _connections must already be allocated by an
        // earlier begin(), and secondary databases are not touched.
        beginTransaction(_connections[_coordinatorIdx], _connections[_coordinatorIdx].getNewLoid(_statistics),
                _checkpointCount, false, null);

        _status = TX_ACTIVE;

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "beginForced");
    }

    /**
     * Begins the transaction on the coordinator and all participants. Pending
     * transactions are resolved.
     */
    public void begin(DatastoreInfo newCoordinatorDb) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "begin");

        boolean found;

        // Set coordinator using database specified by ConnectionInfo.
        if (newCoordinatorDb != null && newCoordinatorDb != _datastoreInfo[_coordinatorIdx]
                && !newCoordinatorDb.equals(_datastoreInfo[_coordinatorIdx])) {
            found = false;

            for (int i = 0; i < _datastoreInfo.length; i++) {
                if (_datastoreInfo[i].equals(newCoordinatorDb)) {
                    _coordinatorIdx = i;
                    found = true;
                    break;
                }
            }

            // The requested coordinator must already be connected through connect().
            if (!found)
                throw new DatastoreException("internal error: database info not found");
        }

        // _connections is rebuilt on every begin(), with one slot per ConnectionInfo at the same
        // index.
        _connections = new Connection[_connectionInfo.length];

        // Allocate main database connection
        _connections[_coordinatorIdx] = _factory.allocateConnection(_connectionInfo[_coordinatorIdx]);
        Connection coordinatorConnection = _connections[_coordinatorIdx];
        coordinatorConnection.setDatastoreManager(datastoreManager);
        coordinatorConnection.setCoordinator();
        String sessionName = _connectionInfo[_coordinatorIdx].getSessionName();
        updateSessionNameIfNeeded(coordinatorConnection, sessionName);

        if (LOGGING)
            LOGGER.log(Level.FINE, "Begining transaction on primary connection [{0}]", coordinatorConnection);

        boolean schemaChangeInCoordinator = false;
        
        //contains list of connections on which the schemas are same
        //beginTransaction call will throw exception if schema changed
        List<Connection> schemaIdenticalConns = new ArrayList<Connection>(_connections.length);
        
        // If the coordinator connection is not yet active then begin the
        // transaction on it and resolve any pending transactions.
        if (!coordinatorConnection.isActive()) {

            // Non-zero if pending transactions need to be resolved.
            int recovery = 0;
            try {
                // Open a transaction on the main database
                recovery = beginTransaction(coordinatorConnection, coordinatorConnection.getNewLoid(_statistics), _checkpointCount, true,
                        null, false); 
            } catch (SchemaChangeException exc) {
                // On a schema change, recovery stays 0, so pending transaction resolution is
                // skipped. The coordinator is not counted as schema-identical, which forces the
                // sync path below.
                schemaChangeInCoordinator = true;
            }
            //if schema is no changed add to schemaIdenticalConns list
            if (!schemaChangeInCoordinator) {
                schemaIdenticalConns.add(coordinatorConnection);
            }

            // The status becomes active even after a schema change, so the rollback in the sync
            // path and rollback() both see an open transaction.
            _status = TX_ACTIVE;

            // Pending transaction resolution needs to be done independently of
            // the above call to beginTransaction as we attempt to resolve
            // multi-database transactions.
            if (recovery != 0) {
                if (LOGGING)
                    LOGGER.log(Level.FINE, "Resolving pending transactions using connection [{0}]", coordinatorConnection);

                try {
                    resolvePendingTransactions(coordinatorConnection, coordinatorConnection.getConnectionInfo(), recovery);
                } catch (IOException e) {
                    throw PackageHelper.logException(LOGNAME, "begin",
                            new DatastoreException(e, _connectionInfo[_coordinatorIdx].getName()));
                }
            }
        } else
            _status = TX_ACTIVE;

        Connection connection;
        IRequest[] requests;
        List<DatastoreException> exceptions;

        // If we have multiple databases then begin on secondary databases
        if (_connectionInfo.length > 1) {
            requests = new IRequest[_connectionInfo.length - 1];

            // Begin transaction on all participants and collect
            // exceptions.
            int i = 0;
            int j = 0;
            // i walks the request slots (one fewer than the databases) and j walks
            // _connectionInfo, skipping the coordinator's index once. For example, with three
            // databases and _coordinatorIdx 1, request 0 takes info 0 and request 1 takes info 2.
            while (i < requests.length) {
                if (i == _coordinatorIdx)
                    j++;
                ConnectionInfo info = _connectionInfo[j];

                // Allocate participant connection
                connection = _factory.allocateConnection(info);
                connection.setDatastoreManager(datastoreManager);
                
                //update connection session 
                sessionName = info.getSessionName();
                updateSessionNameIfNeeded(connection, sessionName);

                if (LOGGING)
                    LOGGER.log(Level.FINE, "Begining transaction on participating connection [{0}]", connection);

                // A connection handed back by the factory may still carry an open transaction. It
                // is rolled back before the new one begins.
                if (connection.isActive())
                    rollbackTransaction(connection, true);

                // Open a transaction on the participant database
                requests[i] = connection.getTxnBeginRequest(getTxName(info.getUserName(true)), 
                        _connectionInfo[_coordinatorIdx].getCoordinatorName(), false,
                        _checkpointCount, 0, null, coordinatorConnection.getTransactionId(), _statistics);
                i++;
                j++;
            }

            // All participant begin requests are sent as one batch. Failures are gathered per
            // request below rather than stopping at the first.
            send(requests,true);

            exceptions = new ArrayList<DatastoreException>();
            for (int i1 = 0; i1 < requests.length; i1++) {
                connection = (Connection) requests[i1].getRequestOwner();

                if (requests[i1].getError() != 0) {
                    exceptions.add(new DatastoreException(requests[i1].getError(), requests[i1].getRpcClassName(), connection.getConnectionInfo().getName(),
                            connection.getDatastoreInfo(), requests[i1].getErrorStack()));
                } else if (requests[i1].getException() != null)
                    exceptions.add(new DatastoreException(requests[i1].getException(), connection.getConnectionInfo().getName()));
                else {
                    // Set connection active and add it to the map.
                    connection.setActive(coordinatorConnection.getTransactionId(), _checkpointCount);
                    _connectionMap.put(connection.getDatastoreInfo(), connection);
                    // This maps a request position back to its _connections slot, which is the
                    // inverse of the skip above. With _coordinatorIdx 1, request 0 fills slot 0
                    // and request 1 fills slot 2. It relies on send() keeping the requests in the
                    // order they were built.
                    int idx = i1;
                    if (idx >= _coordinatorIdx)
                        idx++;
                    _connections[idx] = connection;
                    
                    //now check for schema versions
                    //add connection to schemaIdenticalConns if schema versions matches
                    if (connection.getSchemaVersionHolder().validate(requests[i1].getSchemaVersion())) {
                        schemaIdenticalConns.add(connection);
                    }
                }
            }

            // Any participant failure aborts begin(). Participants that did begin stay in
            // _connectionMap and _connections, and the status is TX_ACTIVE, so rollback() can
            // release them.
            PackageHelper.throwIfNestedExceptions(LOGNAME, "begin", exceptions);
        }
        
        //Now we have all the connections on which schemas initially match. 
        //If schemaIdenticalConns doesnot contain all connections then we need to sync them
        if (schemaIdenticalConns.size() < _connections.length) {
            //rollback transaction before calling waitForSchemaUpdates
            for (int connIdx = 0; connIdx < _connections.length; connIdx++) {
                // Every connection is rolled back before waiting, so no transaction stays open
                // while schemas are synchronised. Only the coordinator slot passes true.
                rollbackTransaction(_connections[connIdx], connIdx == _coordinatorIdx);
            }
            SchemaSyncUtil.waitForSchemaUpdates(schemaIdenticalConns, _schemaSyncTimeout, _statistics, _checkpointCount);
            // begin() always fails here after the wait. The caller has to call begin() again to
            // get a transaction on the synchronised schemas.
            throw new SchemaChangeException("SCHEMA_MODIFICATION_DETECTED");
        }

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "begin");
    }

    /**
     * The transaction is committed on the main database alone if there are no
     * participants, otherwise on all databases using a two phase commit.
     */
    public void commit(TransactionCallbacks callbacks) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "commit");

        Connection connection;
        List<Connection> participants = new ArrayList<Connection>(_connectionMap.size());

        Iterator<Connection> iterator = _connectionMap.values().iterator();
        while (iterator.hasNext()) {
            connection = iterator.next();
            if (connection.isParticipant())
                participants.add(connection);
        }

        // With no participants, a single-phase commit on the coordinator is enough.
        // Non-participant secondaries are rolled back afterwards.
        if (participants.isEmpty()) {
            if (LOGGING)
                LOGGER.log(Level.FINE, "Committing on primary connection [{0}] only",
                        _connections[_coordinatorIdx]);
            try {
                // If there are no participants then we just commit the
                // transaction on the main database as if it was a local
                // transaction.
                _status = DefaultCoordinator.TX_COMMITTING;

                if (callbacks != null)
                    callbacks.beforeCommit(_connections[_coordinatorIdx], null);

                commitTransaction(_connections[_coordinatorIdx], true);

                if (callbacks != null)
                    callbacks.afterCommit(_connections[_coordinatorIdx], null);

                _status = DefaultCoordinator.TX_INACTIVE;
            } catch (DatastoreException e) {
                // Don't attempt a rollback on the main database here.
                _status = DefaultCoordinator.TX_ACTIVE;
                throw e;
            }
        } else {
            Connection[] connections = participants.toArray(new Connection[participants.size()]);

            if (LOGGING)
                LOGGER.log(Level.FINE,
                        "Committing transactions on primary connection [{0}] and [{1}] participant connections",
                        new Object[] { _connections[_coordinatorIdx], new Integer(connections.length)});

            // Start the two-phase commit
            commitPhase1(connections, callbacks, getParticipants());
            commitPhase2(connections, callbacks);
        }

        // After two-phase commit, participants that finished phase 2 were already removed from the
        // map. What is left, including non-participant secondary connections, is rolled back here.
        rollbackConnections();

        // Release the main connection.
        if (_connections != null && _connections[_coordinatorIdx] != null) {
            _connections[_coordinatorIdx].setInactive();
            _factory.releaseConnection(_connections[_coordinatorIdx]);
            // With _connections null, getAllConnections() returns the empty array until the next
            // begin().
            _connections = null;
        }

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "commit");
    }

    /**
     * Rollback the transaction.
     */
    public void rollback(TransactionCallbacks callbacks) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "rollback");

        // TX_COMMITTING is accepted so that a commit which failed part way can still be cleaned
        // up. TX_INACTIVE and TX_ROLLING_BACK throw TRANSACTION_INACTIVE.
        if (_status == TX_ACTIVE || _status == TX_COMMITTING) {
            boolean phase2CommitFailure = false;
            if (_status == TX_COMMITTING) {
                phase2CommitFailure = true;
            }

            _status = TX_ROLLING_BACK;

            Connection[] connections = null;

            if (callbacks != null) {
                // Build an array of the secondary connections which
                // are about to be rolled back.
                if (!_connectionMap.isEmpty())
                    connections = _connectionMap.values().toArray(new Connection[_connectionMap.size()]);
                callbacks.beforeRollback(_connections[_coordinatorIdx], connections);
            }

            // Rollback and release secondary connections
            rollbackConnections();

            try {
                // When rollback starts from TX_COMMITTING, the coordinator connection is
                // invalidated instead of being rolled back and returned to the factory.
                if (phase2CommitFailure) {
                    _factory.invalidateConnection(_connections[_coordinatorIdx]);
                } else {
                    if (LOGGING)
                        LOGGER.log(Level.FINE, "Rolling back transaction on primary connection [{0}]",
                                _connections[_coordinatorIdx]);
                    // Rollback main connection & release
                    rollbackTransaction(_connections[_coordinatorIdx], true);
                    _factory.releaseConnection(_connections[_coordinatorIdx]);
                }
            } catch (DatastoreException e) {
                if (LOGGING)
                    LOGGER.log(Level.SEVERE, "Failed to rollback transaction on connection [{0}]",
                            _connections[_coordinatorIdx]);

                // Invalidate the connection.
                _factory.invalidateConnection(_connections[_coordinatorIdx]);
            } finally {
                if (callbacks != null) {
                    callbacks.afterRollback(_connections[_coordinatorIdx], connections);
                }
                _status = TX_INACTIVE;
                _connections = null; // clear current connections
            }
        } else
            throw PackageHelper.logException(LOGNAME, "rollbackTransaction", new DatastoreException(
                    "TRANSACTION_INACTIVE"));

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "rollback");
    }

    /**
     * Checks if there is an active transaction. that is it has called begin on
     * the database(s) it is coordinating.
     */
    public boolean isActive() {
        // This is also true while committing or rolling back, not only in TX_ACTIVE.
        return _status != TX_INACTIVE;
    }

    /**
     * Checks if the transaction can be committed. that means, the client has
     * called begin() and the transactions were setup correctly. So
     * isCommitValid() could detect issues during BEGIN.
     */
    public boolean isCommitValid() {
        // Only TX_ACTIVE allows a commit, so a failed begin that left another status is caught
        // here.
        return _status == TX_ACTIVE;
    }

    /**
     * Gets the datastore info of the primary database.
     */
    public DatastoreInfo getPrimaryDatastoreInfo() {
        return _datastoreInfo[_coordinatorIdx];
    }

    /**
     * Checks if the coordinator is connected to the specified database.
     * 
     * @return true if connected
     */
    boolean isConnected(DatastoreInfo id) {
        return _connectionInfoMap.containsKey(id);
    }

    /**
     * Transaction call implementation for beginning a transaction.
     */
    private void beginTransaction(Connection connection, long id, String coordinator, int checkpoint) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "beginTransaction(connection, id, coordinator, checkpoint)",
                    new Object[] { connection.getConnectionInfo(), DatastoreLoid.asString(id), coordinator,
                            new Integer(checkpoint)});

        try {
            // Open a transaction on the database
            IRequest request = connection.getTxnBeginRequest(getTxName(connection.getConnectionInfo().getUserName(true)),
                    coordinator, false, checkpoint, 0, null, id, _statistics);
            request.execute();

            PackageHelper.throwIfDatastoreError(LOGNAME, "beginTransaction", request, connection
                    .getConnectionInfo(), connection.getDatastoreInfo());

            // Set connection active.
            connection.setActive(id, checkpoint);

            //now check for schema version
            if (!connection.getSchemaVersionHolder().validate(request.getSchemaVersion())) {
                rollbackTransaction(connection, true);
                _factory.releaseConnection(connection);
                throw new SchemaChangeException("SCHEMA_MODIFICATION_DETECTED");
            }

        } catch (IOException e) {
            throw PackageHelper.logException(LOGNAME, "begin",
                    new DatastoreException(e, connection.getConnectionInfo().getName()));
        }

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "beginTransaction");
    }

    /**
     * Commits the transaction on the coordinator connection only.
     */
    public void commitForced() {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "commitForced");

        commitTransaction(_connections[_coordinatorIdx], true);

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "commitForced");
    }

    /**
     * Transaction call implementation for committing a transaction.
     */
    private void commitTransaction(Connection connection, boolean wantFreeze) {
        if (LOGGING)
            LOGGER.entering(Connection.class.getName(), "commitTransaction", connection);

        try {
            // Reserve loids before the commit as the commit may generate
            // oids.
            connection.reserveLoid(_statistics);

            IRequest request = connection.getTxnCommitRequest(connection.getTransactionId(),
                    connection.getCheckpointCount(), wantFreeze, _statistics);
            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "commitTransaction", request, connection
                    .getConnectionInfo(), connection.getDatastoreInfo());

            // Mark the connection inactive.
            connection.setInactive();
        } catch (IOException e) {
            throw PackageHelper.logException(LOGNAME, "commitTransaction",
                    new DatastoreException(e, connection.getConnectionInfo().getName()));
        }

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "commitTransaction");
    }

    /**
     * Commits phase 1 (flush) on the specified connections.
     */
    private void commitPhase1(Connection[] connections, TransactionCallbacks callbacks, String[] participants) {
        // Sends a commit log containing details of the connections with uncommitetd changes to the
        // primary datastore. The transaction is not committed in the participant datastores and
        // is in a pending state.

        // Action code passed with the rethrown exception on phase 1 failure.
        int actionOnError = 1;

        try {
            if (LOGGING)
                LOGGER.entering(LOGNAME, "commitPhase1");

            // The status is TX_COMMITTING while the commit log and phase 1 run. Each failure point
            // resets it to TX_ACTIVE so that rollback() performs a normal rollback.
            _status = TX_COMMITTING;

            if (callbacks != null)
                callbacks.beforeCommit(_connections[_coordinatorIdx], connections);

            IRequest[] requests;

            if (LOGGING)
                LOGGER.log(Level.FINE, "Sending commit log on primary connection [{0}]",
                        _connections[_coordinatorIdx]);

            // Allocate loid for commit log transaction.
            _connections[_coordinatorIdx].reserveLoid(_statistics);
            IRequest request;

            try {

                // updates tx log with details of multi-connection
                // transactions
                request = _connections[_coordinatorIdx].getTxnCommitLogRequest(
                        _connections[_coordinatorIdx].getTransactionId(), participants, _statistics);

                int error = request.execute();
                if (error != 0) {
                    _status = TX_ACTIVE;

                    PackageHelper.throwIfDatastoreError(LOGNAME, "commitPhase1", request,
                            _connectionInfo[_coordinatorIdx], _datastoreInfo[_coordinatorIdx]);
                }
            } catch (IOException e) {
                _status = TX_ACTIVE;

                throw PackageHelper.logException(LOGNAME, "commitPhase1",
                        new DatastoreException(e, _connectionInfo[_coordinatorIdx].getName()));
            }

            if (callbacks != null)
                callbacks.afterCommitLog(_connections[_coordinatorIdx], connections);

            // Allocate loids from all participating connections before the
            // first phase of the commit.
            requests = new IRequest[connections.length];
            for (int i = 0; i < connections.length; i++) {

                // Allocate loid for phase 1 transaction.
                connections[i].reserveLoid(_statistics);

                if (LOGGING)
                    LOGGER.log(Level.FINE, "Sending phase 1 commit on connection [{0}]", connections[i]);

                requests[i] = connections[i].getTxnCommit1Request(_connections[_coordinatorIdx].getTransactionId(),
                        _statistics);
            }

            // A false result is followed by throwIfExceptions, which builds one nested exception
            // from every failed request.
            if (!send(requests,false)) {
                _status = TX_ACTIVE;

                throwIfExceptions("commitPhase1", requests);
            }

            if (callbacks != null)
                callbacks.afterPhase1Commit(_connections[_coordinatorIdx], connections);

            if (LOGGING)
                LOGGER.log(Level.FINE, "Phase 1 commits done");

            if (LOGGING)
                LOGGER.exiting(LOGNAME, "commitPhase1");
        } catch (DatastoreException e) {
            // Every phase 1 failure is rethrown wrapped with action code 1.
            throw PackageHelper.logException(LOGNAME, "commitPhase1",
                    new DatastoreException(new DatastoreException[] { e }, actionOnError));
        }
    }

    /**
     * Commits phase 2 on the specified connections.
     */
    private void commitPhase2(Connection[] connections, TransactionCallbacks callbacks) {
        // Controls the action to take on RuntimeException. 2 for coordinator
        // exception, 3 for participants exception.
        int actionOnError = 2;

        // Boolean used to control whether the done log entry is sent to the primary datastore.
        boolean suppressDoneLogEntry;

        // Send phase 2 commit to the coordinator specified in the connection.
        // An Exception here effectively rolls back the transaction on all
        // databases
        try {
            if (LOGGING)
                LOGGER.entering(LOGNAME, "commitPhase2");

            if (LOGGING)
                LOGGER.log(Level.FINE, "Sending phase 2 commit to primary connection [{0}]",
                        _connections[_coordinatorIdx]);
            try {
                // Send phase 2 commit to main database.
                suppressDoneLogEntry = false;

                int stateBefore = _connections[_coordinatorIdx].getStatus();

                IRequest request = _connections[_coordinatorIdx].getTxnCommitRequest(
                        _connections[_coordinatorIdx].getTransactionId(), _checkpointCount, true, _statistics);

                int error = request.execute();

                // If the coordinator's status moved above TX_ACTIVE during its phase 2 request,
                // the done log entry is not sent later. The comparison uses this class's TX_ACTIVE
                // value.
                if (stateBefore == TX_ACTIVE && _connections[_coordinatorIdx].getStatus() > TX_ACTIVE) {
                    suppressDoneLogEntry = true;
                }

                // Throw exception since the main datastore commit failed.
                if (error != 0) {
                    _status = TX_ACTIVE;

                    PackageHelper.throwIfDatastoreError(LOGNAME, "commitPhase2", request,
                            _connectionInfo[_coordinatorIdx], _datastoreInfo[_coordinatorIdx]);
                }

            } catch (IOException e) {
                _status = TX_ACTIVE;

                throw PackageHelper.logException(LOGNAME, "begin",
                        new DatastoreException(e, _connectionInfo[_coordinatorIdx].getName()));
            }
        }

        // The coordinator commit failed so all connections are invalidated.
        catch (DatastoreException e) {
            // Coordinator phase 2 failed. Every participant is invalidated and removed from the
            // map, the coordinator is invalidated, and the status ends TX_INACTIVE, overriding the
            // TX_ACTIVE set above. A later rollback() therefore throws TRANSACTION_INACTIVE.
            if (LOGGING)
                LOGGER.log(Level.FINE, "Phase 2 coordinator pahse2 commit error begin");

            for (int i = 0; i < connections.length; i++) {
                connections[i].setInactive();
                _connectionMap.remove(connections[i].getDatastoreInfo());
                _factory.invalidateConnection(connections[i]);
            }

            _connections[_coordinatorIdx].setInactive();
            _factory.invalidateConnection(_connections[_coordinatorIdx]);
            _connections[_coordinatorIdx] = null;
            _connections = null;
            _status = TX_INACTIVE; // all connections have been
            // inactivated

            if (LOGGING)
                LOGGER.log(Level.FINE, "Phase 2 coordinator pahse2 commit error end");

            // Action code 2 marks a coordinator phase 2 failure. commit() never reaches its
            // release step on this path.
            throw PackageHelper.logException(LOGNAME, "commitPhase2",
                    new DatastoreException(new DatastoreException[] { e }, actionOnError));
        }

        // Any error during phase 2 commit means that the datastore
        // needs to be recovered.
        actionOnError = 3;
        try {
            // Send phase 2 commit to other connections.
            IRequest[] requests = new IRequest[connections.length];

            for (int i = 0; i < requests.length; i++) {
                if (LOGGING)
                    LOGGER.log(Level.FINE, "Sending phase 2 commit on connection [{0}]", connections[i]);

                // Send phase 2 commit to the connection.
                requests[i] = connections[i].getTxnCommitRequest(_connections[_coordinatorIdx].getTransactionId(),
                        _checkpointCount, false, _statistics);
            }

            send(requests,false);

            if (callbacks != null)
                callbacks.afterPhase2Commit(_connections[_coordinatorIdx], connections);

            // Sets all connections with a zero return code as inactive and
            // releases them. Connections with an error code are set inactive
            // and invalidated.
            List<DatastoreException> exceptions = new ArrayList<DatastoreException>();
            for (int i = 0; i < requests.length; i++) {
                Connection connection = (Connection) requests[i].getRequestOwner();

                if (requests[i].getError() == 0 && requests[i].getException() == null) {
                    connection.setInactive();
                    _connectionMap.remove(connection.getDatastoreInfo());
                    _factory.releaseConnection(connection);
                } else {
                    if (requests[i].getError() != 0)
                        exceptions.add(new DatastoreException(requests[i].getError(), requests[i].getRpcClassName(), connection.getConnectionInfo().getName(),
                                connection.getDatastoreInfo(), requests[i].getErrorStack()));
                    else if (requests[i].getException() != null)
                        exceptions.add(new DatastoreException(requests[i].getException(), connection.getConnectionInfo().getName()));

                    connection.setInactive();
                    _connectionMap.remove(connection.getDatastoreInfo());
                    _factory.invalidateConnection(connection);
                }
            }

            if (exceptions.size() > 0)
                PackageHelper.throwIfNestedExceptions(LOGNAME, "commitPhase2", exceptions);

        } catch (DatastoreException e) {
            if (LOGGING)
                LOGGER.log(Level.FINE, "Phase 2 participants phase2 commit error begin");

            _status = TX_INACTIVE;

            if (LOGGING)
                LOGGER.log(Level.FINE, "Phase 2 participants phase2 commit error end");

            // A participant phase 2 failure ends the commit without rethrowing. Failed
            // participants have already been invalidated, the done log is not sent, and commit()
            // then releases the coordinator normally.
            return;
        }
        try {
            // If no exceptions formed in phase 2 and if we sent phase 2
            // commit to the main datastore then we now send phase done
            // commit to the coordinator. If an exception does occur here it
            // does not mean that the transaction should be rolled back.

            if (!suppressDoneLogEntry) {
                if (LOGGING)
                    LOGGER.log(Level.INFO, "Sending commit done log to primary datastore [{0}]",
                            _connections[_coordinatorIdx].getDatastoreInfo());

                IRequest request = _connections[_coordinatorIdx].getTxnDoneLogRequest(
                        _connections[_coordinatorIdx].getTransactionId(), _checkpointCount, _statistics);
                try {
                    int error = request.execute();

                    // Throw exception since the main datastore done log failed.
                    if (error != 0) {
                        _status = TX_ACTIVE;

                        PackageHelper.throwIfDatastoreError(LOGNAME, "commitPhase2", request,
                                _connectionInfo[_coordinatorIdx], _datastoreInfo[_coordinatorIdx]);
                    }

                    if (callbacks != null)
                        callbacks.afterCommitDoneLog(_connections[_coordinatorIdx], connections);

                } catch (IOException e) {
                    _status = TX_ACTIVE;

                    throw PackageHelper.logException(LOGNAME, "commitPhase2",
                            new DatastoreException(e, _connectionInfo[_coordinatorIdx].getName()));
                }
            }

            if (callbacks != null)
                callbacks.afterCommit(_connections[_coordinatorIdx], connections);

            _status = TX_INACTIVE;

            if (LOGGING)
                LOGGER.log(Level.FINE, "Phase 2 commits done");

            if (LOGGING)
                LOGGER.exiting(LOGNAME, "commitPhase2");
            
        } catch (DatastoreException e) {
            // A done log failure is swallowed. The coordinator is invalidated and _connections
            // cleared, so commit() skips its release step.
            if (LOGGING)
                LOGGER.log(Level.FINE, "Phase 2 coordinator done commit error begin");

            // Set inactive and invalidate the coordinator connection.
            _status = TX_INACTIVE;
            _connections[_coordinatorIdx].setInactive();
            _factory.invalidateConnection(_connections[_coordinatorIdx]);
            _connections = null;

            if (LOGGING)
                LOGGER.log(Level.FINE, "Phase 2 coordinator done commit error end");
        }
    }

    /**
     * Rollsback all of the connections set up on the connection map. called
     * whenever the transaction is committed or rolled back.
     */
    private void rollbackConnections() {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "rollbackConnections", new Integer(_connectionMap.size()));

        if (!_connectionMap.isEmpty()) {

            Connection connection;

            // Rollback all connections.
            IRequest requests[] = new IRequest[_connectionMap.size()];
            Iterator iter = _connectionMap.values().iterator();
            int i = 0;
            while (iter.hasNext()) {
                connection = (Connection) iter.next();

                if (LOGGING)
                    LOGGER.log(Level.FINE, "Rolling back transaction on connection [{0}]", connection);

                // A failed loid reservation is only logged, so one bad connection does not stop
                // the rollback of the others.
                try {
                    connection.reserveLoid(_statistics);
                } catch (Exception e) {
                    // Ignore. We tried but failed. The rollback will go ahead.
                    if (LOGGING)
                        LOGGER.log(Level.SEVERE, "Error [{0}] whilst allocating loids during rollback",
                                e.getMessage());
                }

                requests[i] = connection.getTxnRollbackRequest(connection.getTransactionId(), false, _statistics);
                i++;
            }

            // Release or invalidate the connection.
            send(requests,false);

            for (int i1 = 0; i1 < requests.length; i1++) {
                connection = (Connection) requests[i1].getRequestOwner();
                // Every connection is set inactive whatever its outcome. Failed ones are
                // invalidated instead of being returned to the factory.
                connection.setInactive();

                // If we don't get an error then we can release the connection.
                if (requests[i1].getError() != 0 || requests[i1].getException() != null) {
                    if (LOGGING)
                        LOGGER.log(Level.SEVERE, "Failed to rollback transaction on connection [{0}}",
                                connection);
                    _factory.invalidateConnection(connection);
                } else {
                    // Release the connection.
                    _factory.releaseConnection(connection);
                }
            }

            // Clear the map.
            _connectionMap.clear();
        }

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "rollbackConnections");
    }

    /**
     * Creates an array containing the connection name for each secondary
     * connection set up for participants in this transaction.
     */
    private String[] getParticipants() {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "getParticipants");

        // Build an array of connections.
        List<String> participants = new ArrayList<String>(_connectionMap.size());

        Connection connection;
        Iterator<Connection> iter = _connectionMap.values().iterator();
        while (iter.hasNext()) {
            connection = iter.next();

            // Only participant names go into the commit log, matching the participant array that
            // commit() builds from the same map.
            if (connection.isParticipant()) {
                participants.add(connection.getConnectionInfo().getName());
            }
        }

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "getParticipants");

        return participants.toArray(new String[participants.size()]);
    }

    /**
     * Throws a nested DatastoreException if any exceptions were found in the
     * specified RPCRequest array.
     */
    private void throwIfExceptions(String method, IRequest[] requests) {
        // Check if there are errors or exceptions.
        List<DatastoreException> exceptions = new ArrayList<DatastoreException>();
        for (int i = 0; i < requests.length; i++) {
            Connection connection = (Connection) requests[i].getRequestOwner();

            if (requests[i].getError() != 0) {
                exceptions.add(new DatastoreException(requests[i].getError(), requests[i]
                        .getRpcClassName(), connection.getConnectionInfo().getName(), connection
                        .getDatastoreInfo(), requests[i].getErrorStack()));
            } else if (requests[i].getException() != null) {
                exceptions.add(new DatastoreException(requests[i].getException(), connection
                        .getConnectionInfo().getName()));
            }
        }

        PackageHelper.throwIfNestedExceptions(LOGNAME, method, exceptions);
    }

    /**
     * Adds the specified object to src
     */
    private Object[] addToArray(Object dest[], Object[] src, Object obj) {
        // dest must be at least one element longer than src.
        System.arraycopy(src, 0, dest, 0, src.length);
        dest[src.length] = obj;
        return dest;
    }

    /**
     * Removes the specified object from src
     */
    private Object[] removeFromArray(Object dest[], Object[] src, Object obj) {
        // Every element identical to obj is dropped, so dest must be exactly as long as src minus
        // those occurrences. With src of length 3 holding obj once, dest has length 2.
        int j = 0;
        for (int i = 0; i < src.length; i++) 
            if(obj != src[i])
                dest[j++] = src[i];
        return dest;
    }


    /**
     * Return session name set on Connection
     */
    public String getSessionName() {
        // _connections is null before the first begin() and after each commit or rollback, so call
        // this only while a transaction is open.
        return _connections[_coordinatorIdx].getConnectionInfo().getSessionName();
    }

    /**
     * Returns null as this coordinator does not use XA.
     */
    @Override
    public XAResource[] getXAResources() {
        // Callers get null, not an empty array.
        return null;
    }

    /**
     * Does nothing as this coordinator does not use XA.
     */
    @Override
    public void replaceXAResources(XAResourceImpl[] toBeReusedXAResources) {
    }

    /**
     * Not supported as this coordinator does not use XA.
     */
    @Override
    public void closeXAResources() {
        // This always throws, because this coordinator holds no XA resources.
        throw new DatastoreException("Internal error: This method should only be called when XA is used");
    }

    /**
     * Default impl. does nothing.
     */
    @Override
    public void setJTAListener(JTAListener jtaListener) {
    }

    /**
     * Default impl. does nothing.
     */
    @Override
    public void setSchemaChangeListener(SchemaChangeListener schemaChangeListener) {
    }
}
