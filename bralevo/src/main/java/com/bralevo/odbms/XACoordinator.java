/*
 * Coordinates one global transaction across several datastores by giving each ConnectionInfo its
 * own XAResourceImpl, stored in the same order as the infos passed in. Local transaction control
 * is refused, because the work is driven through the XAResources that getXAResources exposes.
 * Rollback, connection lookup and schema synchronisation each walk that array and act on every
 * resource in turn. Resources can be swapped for reused ones, which are then re-initialised
 * against the same connection infos and this coordinator.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.net.NetStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Keeps track of and manages XAResources and involved connections
 * while executing the Bralevo XA protocol.
 *
 */
public final class XACoordinator extends Coordinator {

    /**
     * Message for every local-transaction entry point that throws in XA mode.
     */
    private static final String ERRMSG1 = "Internal error: This method should not be called when XA is used";

    //all related XAResources
    XAResourceImpl[] xaResources;

    /**
     * Set that contains all preparable xids.
     */
    static Set<Xid> preparableXids = Collections.synchronizedSet(new HashSet<Xid>());

    // Timeout for schema update sync.
    private final long _schemaSyncTimeout;

    /**
     * Builds one resource per info and index i of xaResources belongs to infos[i]; the lookups
     * below rely on this order.
     */
    XACoordinator(DatastoreManagerImp dm, ConnectionInfo[] infos,
                         ConnectionFactory factory, NetStatistics statistics, long schemaSyncTimeout) {
        super(dm, infos, factory, statistics);

        xaResources = new XAResourceImpl[infos.length];
        for (int i = 0; i < xaResources.length; i++) {
            xaResources[i] = new XAResourceImpl();
            xaResources[i].init(infos[i], _statistics, _factory, this);
        }
        _schemaSyncTimeout = schemaSyncTimeout;
    }

    public boolean isActive() {
        // Activity is judged from the first resource's active branch alone.
        return xaResources[0].activeBranch != null;
    }


    /**
     * begin, commit, their forced variants and isCommitValid all throw a DatastoreException, so
     * callers must go through the XAResources instead.
     */
    public void beginForced() {
        throw new DatastoreException(ERRMSG1);
    }

    public void commitForced() {
        throw new DatastoreException(ERRMSG1);
    }

    public void begin(DatastoreInfo ignored) {
        throw new DatastoreException(ERRMSG1);
    }

    public void rollback(TransactionCallbacks callbacks) {
        // Every resource is visited, active or not, and its connection is released in the finally
        // block even when its rollback throws.
        for (XAResourceImpl xaRes : xaResources) {
            try {
                if (xaRes.activeBranch != null) {
                    xaRes.rollback(xaRes.activeBranch);
                }
            } catch (XAException exc) {
                /* eat exc and get next connection to rollback */
            } finally {
                xaRes.releaseConnection(true);
            }
        }
    }

    public boolean isCommitValid() {
        throw new DatastoreException(ERRMSG1);
    }


    public void commit(TransactionCallbacks callbacks) {
        throw new DatastoreException(ERRMSG1);
    }

    public Connection getConnection(DatastoreInfo datastoreInfo) {
        // Finds the position of the given info by equals and returns the connection of the
        // resource at that position, or null when nothing matches.
        for (int i = 0; i < _datastoreInfo.length; i++) {
            if (_datastoreInfo[i].equals(datastoreInfo)) {
                return xaResources[i].getConnection();
            }
        }
        return null;
    }

    public Connection[] getAllConnections() {
        // Resources without a connection are skipped, so the result can be shorter than the
        // resource array or empty.
        List<Connection> cons = new ArrayList<Connection>();
        for (XAResourceImpl xaRes : xaResources) {
            Connection con = xaRes.getConnection();
            if (con != null) {
                cons.add(con);
            }
        }
        return cons.toArray(new Connection[cons.size()]);
    }

    public void connect(ConnectionInfo cInfo) {
        throw new RuntimeException("TODO");
    }

    public ConnectionInfo disconnect(DatastoreInfo cInfo) {
        throw new RuntimeException("TODO");
    }

    public DatastoreInfo getPrimaryDatastoreInfo() {
        return _datastoreInfo[0];
    }

    public String getSessionName() {
        return _connectionInfo[0].getSessionName();
    }


    /**
     * The different prepare states.
     */
    enum PrepareState {
        END,
        COMMIT,
        OTHER 
    }

    public XAResource[] getXAResources() {
        return xaResources;
    }

    public void replaceXAResources(XAResourceImpl[] toBeReusedXAResources) {
        // The replacement must have exactly one resource per existing resource, since
        // initialisation pairs them by index.
        if (xaResources.length != toBeReusedXAResources.length) {
            throw new DatastoreException("internal error: unexpected number of xa resources");
        }
        // The old array is kept so each new resource can take the connection info of the old one
        // at the same index.
        XAResourceImpl[] tempXAResources = xaResources;
        xaResources = toBeReusedXAResources;
        for (int i = 0; i < xaResources.length; i++) {
            ConnectionInfo connInfo = tempXAResources[i].getConnectionInfo();
            xaResources[i].init(connInfo, _statistics, _factory, this);
        }
    }

    public void closeXAResources() {
        for (XAResourceImpl xaRes : xaResources) {
            xaRes.releaseConnection(true);
        }
    }

    /**
     * Only the first XAResource gets the given JTAListener; all further
     * XAResources get a listener that does nothing.
     */
    public void setJTAListener(JTAListener listener) {
        xaResources[0].setJTAListener(listener);
        for (int i = 1; i < xaResources.length; i++) {
            // The remaining resources get a listener with empty methods, so the real listener
            // hears end, rollback and commit only through the first resource.
            xaResources[i].setJTAListener(new JTAListener() {
                public void endCalled() {
                }
                public void rollbackCalled() {
                }
                public void commitCalled() {
                }
            });
        }
    }

    public void setSchemaChangeListener(SchemaChangeListener listener) {
        // The same listener instance is registered on every resource.
        for (int i = 0; i < xaResources.length; i++) {
            xaResources[i].setSchemaChangeListener(listener);
        }
    }

    void waitForSchemaUpdates() {
        // A timeout of zero or less turns schema synchronisation off.
        if (_schemaSyncTimeout <= 0) {
            return;
        }
        List<Connection> connections = new ArrayList<Connection>(xaResources.length);
        for (XAResourceImpl xaRes : xaResources) {
            // Each resource first acquires its connection, so the wait covers every datastore at
            // once; the connections are released again afterwards.
            xaRes.acquireConnection();
            Connection connection = xaRes.getConnection();
            connections.add(connection);
        }

        SchemaSyncUtil.waitForSchemaUpdates(connections, _schemaSyncTimeout, _statistics, 0);

        for (XAResourceImpl xaRes : xaResources) {
            xaRes.releaseConnection(true);
        }
    }
}
