package com.bralevo.odbms;

import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.NetStatistics;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XAResourceImpl extends XAResourceBase {

    private ConnectionInfo cInfo;
    private NetStatistics statistics;
    private ConnectionFactory conFactory;
    private XACoordinator myCoordinator;

    /**
     * Number of acquireConnection() calls not yet matched by releaseConnection(); 0 whenever
     * connection is null.
     */
    private int connectionReferenceCount;

    /**
     * We remember which branch is active so we can verify that later calls from TM work on whats expected.
     */
    Xid activeBranch;

    /**
     * We can detach an XA branch in a dedicated connection temporarily so that we can use our JDBC Connection for something else.
     */
    private boolean activeBranchTemporarilyDetached;

    /**
     * XA branches remembered here in case TM suspends them.
     */
    private Set<Xid> suspendedBranches = new HashSet<Xid>();

    private JTAListener jtaListener;

    /**
     * Default listener does nothing and refuses reinit, which makes a SchemaChangeException in
     * start() fatal until setSchemaChangeListener() replaces it.
     */
    private SchemaChangeListener schemaChangeListener = new SchemaChangeListener() {
        public void preBegin() {
        }

        public void postBegin() {
        }

        public boolean reinit() {
            return false;
        }

        public void saveXAResources(XAResource xaRes) {
        }

        public void restoreXAResources() {
        }

    };

    XAResourceImpl() {
    }

    /**
     * Initialize this handle.
     */
    public void init(ConnectionInfo cInfo, NetStatistics statistics, ConnectionFactory conFactory, XACoordinator coordinator) {
        this.cInfo = cInfo;
        this.statistics = statistics;
        this.conFactory = conFactory;
        this.myCoordinator = coordinator;
    }

    /**
     * If an XA Connection is temporarily detached we will reactivate and reattach it as associated with our internal datastore activity.
     */
    private void attachIfRequired(Xid reason) throws XAException {
        // Skipped when the branch being completed is the active one, because detachIfRequired()
        // left it attached. Uses the same attach flags as resuming a branch in start().
        if (activeBranchTemporarilyDetached && activeBranch != null && !activeBranch.equals(reason)) {
            attach(activeBranch, xidMapping.map(activeBranch), true, false, false, false, statistics);
            activeBranchTemporarilyDetached = false;
        }
    }

    /**
     * If an XA Connection is active we will detach it for using in an independent JDBC transaction.
     */
    private void detachIfRequired(Xid reason) throws XAException {
        // Uses the same detach flags as end(TMSUSPEND), so the branch can be reattached afterwards
        // by attachIfRequired().
        if (activeBranch != null && !activeBranch.equals(reason)) {
            detach(activeBranch, false, true, statistics);
            activeBranchTemporarilyDetached = true;
        }
    }

    /**
     * For testing.
     */
    public void acquireConnection_testingOnly() {
        acquireConnection();
    }

    /**
     * For testing.
     */
    public void releaseConnection_testingOnly(boolean force) {
        releaseConnection(force);
    }

    /**
     * Release a reference to connection, if force or if reference counter reaches zero, release connection
     * to connection factory.
     *
     * @param force if true release connection to connection factory even if internal reference counter > 0.
     */
    void releaseConnection(boolean force) {
        if (connection != null) {
            if (connectionReferenceCount > 0) {
                --connectionReferenceCount;
            }

            if (force || connectionReferenceCount == 0) {
                connection.setInactive();
                conFactory.releaseConnection(connection);
                connection = null;
                connectionReferenceCount = 0;
            }
        }
    }

    /**
     * Only the first reference allocates a connection and binds it to the coordinator's datastore
     * manager and session name. Later calls only count.
     */
    void acquireConnection() {
        if (connection == null) {
            connection = conFactory.allocateConnection(cInfo);
            connection.setDatastoreManager(myCoordinator.datastoreManager);
            myCoordinator.updateSessionNameIfNeeded(connection, cInfo.getSessionName());
            connectionReferenceCount = 1;
        } else {
            connectionReferenceCount++;
        }
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {

        processPreparableXids(xid, XACoordinator.PrepareState.COMMIT);
        /*
        IF other XA branch active, detach
         */
        detachIfRequired(xid);

        /*
        acquire connection for datastore request
         */
        acquireConnection();

        long txnId = xidMapping.map(xid);
        // The first failure is kept rather than thrown at once, so the finally block still
        // reattaches any temporarily detached branch and releases the connection reference.
        Exception pendingExc = null;
        try {
            /*
            inject the given global transaction into the current connection
             */
            attach(xid, txnId, false, false, true, false, statistics);

            /*
            perform commit
             */
            IRequest request = connection.getTxnCommitRequest(txnId, 0, true, statistics);
            executeRequest(request, "Commit error");

            /*
            release resources on backend side
             */
            request = connection.getTxnDoneLogRequest(txnId, 0, statistics);
            executeRequest(request, "Commit error");

            /*
            deregister XID lifecycle
             */
            xidMapping.removeMapping(xid);

            if (jtaListener != null) {
                jtaListener.commitCalled();
            }

        } catch (Exception exc) {
            pendingExc = exc;
        } finally {
            /*
            IF other XA branch was detached, reattach
             */
            try {
                attachIfRequired(xid);
            } catch (Exception exc) {
                if (pendingExc == null) {
                    pendingExc = exc;
                }
            }
            try {
                releaseConnection(false);
            } catch (RuntimeException exc) {
                // A release failure is only reported when the commit itself succeeded. Otherwise
                // it would hide the original error.
                if (pendingExc == null) {
                    throw exc;
                }
            }
            if (pendingExc instanceof XAException) {
                throw (XAException) pendingExc;
            } else if (pendingExc != null) {
                // Non-XA failures are rethrown as XAException carrying only the message.
                throw new XAException(pendingExc.getMessage());
            }
        }
    }

    public void rollback(Xid xid) throws XAException {
        /*
        IF other XA branch active, detach
         */
        detachIfRequired(xid);
        processPreparableXids(xid, XACoordinator.PrepareState.OTHER);

        long txnId = xidMapping.map(xid);

                /*
        acquire connection for datastore request
         */
        acquireConnection();

        try {

            // The active branch is already attached to this connection, so only other branches
            // need attaching before the rollback request.
            boolean calledForActiveBranch = xid.equals(activeBranch);
            if (!calledForActiveBranch) {
                /*
                 * A branch other than the active one is attached before it is rolled back.
                 */
                attach(xid, txnId, false, false, false, true, statistics);
            }

            /*
            perform rollback at datastore
             */
            IRequest request = connection.getTxnRollbackRequest(txnId, true, statistics);
            executeRequest(request, "Rollback error");

            /*
            invalidate transaction, release resources on backend side
             */
            request = connection.getTxnDoneLogRequest(txnId, 0, statistics);
            executeRequest(request, "Rollback error");

            xidMapping.removeMapping(xid);
            // Clearing it here keeps attachIfRequired() from reattaching a branch that no longer
            // exists.
            if ( calledForActiveBranch )   activeBranch = null;

            if (jtaListener != null) {
                jtaListener.rollbackCalled();
            }

        } finally {
            /*
            IF other XA branch was detached, reattach
             */
            try {
                attachIfRequired(xid);
            } finally {
                releaseConnection(false);
            }
        }
    }

    public void end(Xid xid, int flags) throws XAException {
        processPreparableXids(xid, XACoordinator.PrepareState.END);

        /*
         * End of branch having been suspended - need it reconnected.
         */
        boolean wasSuspended = false;

        try {
            /*
            (re)attach the transaction branch
             */
            if (activeBranch == null) {
                // A TMSUSPEND end() is only valid for the attached branch. With no active branch
                // it falls through to the XAER_PROTO error below.
                if (flags != XAResource.TMSUSPEND) {
                    wasSuspended = suspendedBranches.remove(xid);
                    if (wasSuspended) {
                        acquireConnection();
                        attach(xid, xidMapping.map(xid), true, false, false, false, statistics);
                        activeBranch = xid;
                    }
                }
                if (!wasSuspended)
                    throw new BralevoXAException("no transaction branch active", XAException.XAER_PROTO);
            } else if (!activeBranch.equals(xid))
                throw new BralevoXAException("another transaction branch is active: " + xid + " vs. " + activeBranch, XAException.XAER_PROTO);

            if (flags == XAResource.TMSUCCESS) {
                if (jtaListener != null) {
                    jtaListener.endCalled();
                }
                /*
                detach the transaction branch so it can continue later
                 */
                detach(xid, false, false, statistics);

            } else if (flags == XAResource.TMFAIL) {
                /*
                detach the failed branch and flag to avoid a commit by subsequent checkpoint
                 */
                detach(xid, true, false, statistics);

            } else if (flags == TMSUSPEND) {
                /*
                detach suspended branch
                 */
                detach(xid, false, true, statistics);

                /*
                Remember suspended XA branch for calling end with TMRESUME later.
                 */
                suspendedBranches.add(xid);

            } else {
                throw new XAException("'flags' must be one of TMSUCCESS, TMFAIL, or TMSUSPEND; was: " + flags);
            }

        } finally {
            // Cleared even when an exception was thrown, so a failed end() never leaves a branch
            // marked as attached, unless another branch is active and still attached.
            if (activeBranch == null || activeBranch.equals(xid)) {
                activeBranch = null;
                releaseConnection(false);
            }
            // Reattaching a suspended branch above made one extra acquireConnection(), so it needs
            // a second release besides the one balancing start(). Releasing with a null connection
            // does nothing.
            if (wasSuspended) {
                releaseConnection(false);
            }
        }
    }

    public void forget(Xid xid) throws XAException {
        processPreparableXids(xid, XACoordinator.PrepareState.OTHER);

        // Always throws, after the xid has been removed from the preparable set.
        throw new BralevoXAException("internal error: heuristically completed transaction branches not supported -> can't call forget");
    }

    public int getTransactionTimeout() throws XAException {
        // Timeouts are not adjustable: this reports no limit and setTransactionTimeout() always
        // refuses.
        return Integer.MAX_VALUE;
    }

    boolean workaround = true;
    /**
     * Resources count as the same RM when they share the JTA listener.
     */
    public boolean isSameRM(XAResource xaRes) throws XAException {

        // With workaround set, two resources count as the same RM when they hold the identical JTA
        // listener object, including when both hold null.
        if (workaround) {
            if (!(xaRes instanceof XAResourceImpl))
                return false;
            return this.jtaListener == (((XAResourceImpl) xaRes).jtaListener);

        } else {
            /*
             * Compares the connection info of both resources.
             */
            if (xaRes instanceof XAResourceImpl)
                return cInfo.equals(((XAResourceImpl) xaRes).cInfo);
            else
                return false;
        }
    }


    public int prepare(Xid xid) throws XAException {
        /*
        IF other XA branch active, detach
         */
        detachIfRequired(xid);
        processPreparableXids(xid, XACoordinator.PrepareState.OTHER);

        long txnId = xidMapping.map(xid);

        /*
        acquire connection for datastore request
         */
        acquireConnection();

        try {
            /*
            inject the given global transaction into the current connection
             */
            attach(xid, txnId, false, true, false, true, statistics);

            /*
            perform prepare ('commit log') at datastore, do not log any objects or log meaningless empty arrays
             */
            IRequest request = connection.getTxnCommitLogRequest(txnId, new String[0], statistics);
            executeRequest(request, "Prepare error");

        } finally {
            /*
            IF other XA branch was detached, reattach
             */
            try {
                attachIfRequired(xid);
            } finally {
                releaseConnection(false);
            }
        }

        // Always XA_OK on success; this resource never reports XA_RDONLY.
        return XAResource.XA_OK;
    }

    /**
     * Recovery is not supported by this resource.
     */
    public Xid[] recover(int flags) throws XAException {
        throw new BralevoXAException("This XAResource can't be used for recovery");
    }

    public boolean setTransactionTimeout(int seconds) throws XAException {
        return false;
    }

    private void clearFailedStart(Xid xid) {
        if (activeBranch == xid) {
            activeBranch = null;
            try {
                // A begin refused for a schema change leaves its transaction open on the connection.
                if (connection != null && connection.isActive()) myCoordinator.rollbackTransaction(connection, true);
            } catch (DatastoreException ignore) {
            } finally {
                releaseConnection(false);
            }
        }
    }

    public void start(Xid xid, int flags) throws XAException {
        processPreparableXids(xid, XACoordinator.PrepareState.OTHER);
        if (activeBranch != null)
            throw new BralevoXAException("another transaction branch is active: " + xid + " vs. " + activeBranch, XAException.XAER_PROTO);
        // Set before acquiring the connection, so a second start() without end() is rejected with
        // XAER_PROTO.
        activeBranch = xid;
        acquireConnection();

        if (flags == XAResource.TMNOFLAGS) {
            /*
            begin a new global transaction, the branch qualifier is actually irrelevant here.
            However, BralevoODBMS requires a unique transaction id to attach during the different XA methods.
             */

            long txnId = connection.getNewLoid(statistics);
            xidMapping.addMapping(xid, txnId);

            int recoveryNeeded = 0;
            try {
                schemaChangeListener.preBegin();
                try {
                    recoveryNeeded = myCoordinator.beginTransaction(connection, txnId, 0, true, xid, false);
                } finally {
                    schemaChangeListener.postBegin();
                }
            } catch (SchemaChangeException sexc) {
                schemaChangeListener.saveXAResources(this);
                myCoordinator.waitForSchemaUpdates();
                // With the default no-op listener reinit() returns false, so a schema change
                // always ends start() with an XAException.
                boolean success = schemaChangeListener.reinit();
                schemaChangeListener.restoreXAResources();
                if (!success) {
                    clearFailedStart(xid);
                    throw new BralevoXAException(sexc.getMessage());
                }

                // The retry below requires reinit() to have released the connection and cleared
                // activeBranch. Otherwise the recursive start() would fail its own activeBranch
                // check or leak a connection reference.
                if (connection != null || activeBranch != null) {
                    throw new BralevoXAException("state not correctly reset " + xid.equals(activeBranch));
                }
                // Retries with the same xid and flags. After it returns, recoveryNeeded here is
                // still 0, so recovery runs only inside the retry.
                start(xid, flags);
            } catch (DatastoreException dexc) {
                clearFailedStart(xid);
                throw new BralevoXAException(dexc.getMessage());
            }
            if (recoveryNeeded != 0) {
                try {
                    myCoordinator.resolvePendingTransactions(connection, connection.getConnectionInfo(), recoveryNeeded);
                } catch (IOException e) {
                    throw new BralevoXAException("during recovery: " + e.getMessage());
                }
            }
        } else if (flags == XAResource.TMRESUME) {

            /*
            resume XA branch in detached state, attach to connection to use it with XA methods
             */
            attach(xid, xidMapping.map(xid), true, false, false, false, statistics);

        } else {
            clearFailedStart(xid);
            throw new BralevoXAException("unsupported flag (combination): " + flags);
        }

    }

    /*************************************************************************************************
     * listener setup
     *************************************************************************************************/

    /**
     * init JTA listener, calls can be used to initialize management code
     */
    void setJTAListener(JTAListener jtaListener) {
        this.jtaListener = jtaListener;
    }

    /**
     * Listener notified around beginning a transaction at the datastore.
     */
    void setSchemaChangeListener(SchemaChangeListener listener) {
        this.schemaChangeListener = listener;
    }

    /*************************************************************************************************
     * getter
     *************************************************************************************************/

    /**
     * For testing only.
     */
    public DatastoreManager getDatastoreManager_testingOnly() {
        return myCoordinator.datastoreManager;
    }

    ConnectionInfo getConnectionInfo() {
        return cInfo;
    }

    Connection getConnection() {
        return connection;
    }

    public Xid getActiveBranch() {
        return activeBranch;
    }

    public XACoordinator getCoordinator() {
        return myCoordinator;
    }

    /**
     * Called first by every XA entry point. END adds the xid to the shared
     * XACoordinator.preparableXids set, and any other state removes it. This lets commit() see a
     * branch that was ended but never passed through prepare().
     */
    private void processPreparableXids(Xid xid, XACoordinator.PrepareState state) throws XAException {
        switch (state){
            case END:
                XACoordinator.preparableXids.add(xid);
                break;
            // There is no break here: after the optional prepare, control falls into default so
            // the xid leaves the set. prepare() also removes it via its own OTHER call before
            // doing anything else, so it cannot be prepared twice through this path.
            case COMMIT:
                if ( XACoordinator.preparableXids.contains(xid) ){
                    prepare(xid);
                }
            default:
                XACoordinator.preparableXids.remove(xid);
                break;
        }
    }
}
