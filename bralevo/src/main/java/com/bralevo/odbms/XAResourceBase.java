package com.bralevo.odbms;

import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.NetStatistics;

import java.io.IOException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public abstract class XAResourceBase implements XAResource {
   
    /**
     * Static, so the xid to transaction-id mapping is shared by every XAResourceBase instance.
     * Xids mapped during recovery are visible to all of them.
     */
    static protected XidMapper xidMapping = new XidMapper();
    protected transient Connection connection;
    
    /**
     * Attach (resume) this XAResource to a branch of a global transaction or
     * start a new branch.
     * 
     * @param xid
     *            Xid
     * @param bralevoTxnId
     *            long
     * @param resume
     *            boolean: When this flag is set, the resource manager assumes
     *            that the start is for resuming an existing transaction branch
     * @param prepare
     *            boolean: associate this XAResource with a transaction branch
     *            that is prepared
     * @param commit
     *            boolean: associate this XAResource with a transaction branch
     *            that is not prepared but is marked to be committed
     * @param forceAttach
     *            boolean: force attach - in case XAResource is attached by
     *            another thread
     * @param netStat
     *            NetStatistics
     * @throws BralevoXAException
     */
    protected void attach(Xid xid, long bralevoTxnId, boolean resume,
            boolean prepare, boolean commit, boolean forceAttach,
            NetStatistics netStat) throws BralevoXAException {
        // base flags of the attach request, extended by the options below
        int flags = 776;
        // Each option ORs its own bit onto the base value, so options combine freely.
        if (resume) flags |= 0x8000;
        if (prepare) flags |= 0x2000;
        if (commit) flags |= 0x4000;
        if (forceAttach) flags |= 0x800;

        // Throws XAER_PROTO before any request is built when no connection is held.
        checkConnection();
        IRequest request = connection.getAttachXidRequest(bralevoTxnId, xid,
                flags, netStat);
        executeRequest(request, "Attach to XAResource failed.");
    }

    /**
     * Detach the connection's distributed transaction branch.
     * 
     * @param xid
     *            Xid: distributed transaction id
     * @param rollbackOnly
     *            boolean: if this flag is set, the only state to which the
     *            branch can progress is rollback only
     * @param suspend
     *            boolean: if this flag is set, the branch is suspended
     * @param statistics
     *            NetStatistics: netstats of the current thread
     * @throws XAException
     *             if detaching did not succeed.
     */
    protected void detach(Xid xid, boolean rollbackOnly, boolean suspend, NetStatistics statistics) throws XAException {
        // base flags of the detach request, extended by the options below
        int flags = 65800;
        // The same suspend bit as in attach is used here on top of the detach base value.
        if (rollbackOnly) flags |= 0x20000;
        if (suspend) flags |= 0x8000;
        checkConnection();
        // The xid must already be mapped, since its transaction id comes from the shared mapping.
        IRequest request = connection.getDetachXidRequest(xidMapping.map(xid), xid, flags, statistics);
        executeRequest(request, "Detach error");
    }

    Connection getConnection() {
        return connection;
    }
   
    /**
     * execute rpc and check for error
     *
     * @param request  request to be executed
     * @param msg      Error message
     * @throws BralevoXAException
     */
    protected void executeRequest(IRequest request, String msg)
            throws BralevoXAException {
        try {
            // A non-zero server code becomes an XAER_PROTO exception that carries the code. An
            // IOException leaves as an unchecked RuntimeException, not as an XAException.
            int err = request.execute();
            if (err != 0) {
                throw new BralevoXAException(msg, XAException.XAER_PROTO, err);
            }
        } catch (IOException exc) {
            throw new RuntimeException(exc);
        }
    }
    
    private void checkConnection() throws BralevoXAException {
        if (connection == null) {
            throw new BralevoXAException("Internal error: transaction connection lost.", XAException.XAER_PROTO);
        }
    }
}
