/*
 * XAResource used only to finish in-doubt branches after a failure; start, end, prepare and
 * isSameRM throw, and only recover, commit and rollback do work. recover runs a scan state
 * machine: a TMSTARTRSCAN call asks the server for its open transactions and records each xid
 * against its transaction id in the xidMapping that all XAResourceBase instances share. commit and
 * rollback run a full scan first if none has run yet, then attach to the branch, send the outcome
 * and a done-log request, and drop the mapping. A connection is taken from the factory per
 * operation and given back afterwards. Once no mappings remain, the manager and factory are
 * closed, and openDMF reopens them on the next use.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.RPC_TR_DONE_RECOVERY;
import com.bralevo.odbms.net.RPC_TR_INFO_Generic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XARecoveryResource extends XAResourceBase {

    /**
     * Message for each XA operation this resource does not support.
     */
    private final static String ERR1 = "This XAResource is for recovery purposes only.";
    
    /**
     * Set when recover() opens a recovery scan with TMSTARTRSCAN (without
     * TMENDRSCAN); cleared again by recover() with TMENDRSCAN.
     */
    private boolean recoveryCursorOpened;
    
    /**
     * Resource can only be used for recovery. Once it is not used anymore it has
     * to be closed right away.
     */
    private DatastoreManagerFactory dmf;
    private DatastoreManager dm;
    private ConnectionInfo cInfo;
    
    /**
     * The manager comes from the given factory; both are closed together once all branches are
     * resolved.
     */
    public XARecoveryResource(DatastoreManagerFactory dmf, ConnectionInfo cInfo) {
        this.dmf = dmf;
        this.dm = dmf.getDatastoreManager(true);
        this.cInfo = cInfo;
    }
    
    /**
     * Set after the first recover call, even one that throws, so that commit and rollback scan
     * only once.
     */
    private boolean loaded = false;
    
    public void end(Xid xid, int flags) throws XAException {
        throw new XAException(ERR1);
    }

    public int getTransactionTimeout() throws XAException {
        // Reports the largest int as its timeout, and setTransactionTimeout refuses changes by
        // returning false.
        return Integer.MAX_VALUE;
    }

    public boolean isSameRM(XAResource xid) throws XAException {
        throw new XAException(ERR1);        
    }

    public int prepare(Xid xid) throws XAException {
        throw new XAException(ERR1);
    }

    public boolean setTransactionTimeout(int timeout) throws XAException {
        return false;
    }

    public void start(Xid xid, int flags) throws XAException {
        throw new XAException(ERR1);        
    }

    public Xid[] recover(int flags) throws XAException {
        // True only when this call created the factory, so the finally block closes only what this
        // call opened.
        boolean closeDMF = openDMF();
        try {
            // TMNOFLAGS continues an open scan; it returns an empty array because every xid was
            // already returned when the scan started.
            if (flags == TMNOFLAGS) {
                if (recoveryCursorOpened) {
                    return new Xid[0];
                } else {
                    throw new BralevoXAException("Wrong state: can not call recover(TMNOFLAGS) while recovery cursor is not opened");
                }
            } else if ((flags & TMSTARTRSCAN) != 0) {
                if (recoveryCursorOpened) {
                    throw new BralevoXAException("Wrong state: can not call recover(TMSTARTRSCAN) while recovery cursor is opened");                
                } else {
                    // TMSTARTRSCAN together with TMENDRSCAN, as commit and rollback use it, is a
                    // one-shot scan that leaves no cursor open.
                    if ((flags & TMENDRSCAN) == 0) recoveryCursorOpened = true;
                    Xid[] xids = collectToBeRecoveredTransactions();
                    if (xids.length > 0) System.out.println("Bralevo JPA: Found " + xids.length + " XA transactions to recover.");
                    // All transaction ids in the DB are fetched in a single RPC.
                    return xids;
                }
            } else if ((flags & TMENDRSCAN) != 0) {
                if (!recoveryCursorOpened) {
                    throw new BralevoXAException("Wrong state: can not call recover(TMENDRSCAN) while recovery cursor is not opened");                                
                } else {
                    // Closing the scan returns nothing new; a later TMSTARTRSCAN may open a fresh
                    // one.
                    recoveryCursorOpened = false;
                    return new Xid[0];
                }
            }            
            // Reached for flag values that contain neither TMSTARTRSCAN nor TMENDRSCAN, yet are
            // nonzero.
            throw new BralevoXAException("wrong flags passed to recover()");            
        } finally {
            loaded = true;
            if(closeDMF) closeDMF();
        }
    }

    public void rollback(Xid xid) throws XAException {
        // The scan fills xidMapping, which map needs in order to turn the xid into a transaction
        // id.
        if (!loaded) recover(TMSTARTRSCAN | TMENDRSCAN);
        long txnId = xidMapping.map(xid);
        acquireConnection();
        try {
            // Attaches with forceAttach set, in case another attachment still holds the branch.
            attach(xid, txnId, false, false, false, true, null);
            IRequest request = connection.getTxnRollbackRequest(txnId, true, null);              
            executeRequest(request, "Rollback error");            
            // After the rollback the done-log request is sent; only then is the mapping dropped.
            request = connection.getTxnDoneLogRequest(txnId, 0, null);
            executeRequest(request, "Rollback error");            
            xidMapping.removeMapping(xid);
        } finally {
            releaseConnection();
        }
        closeIfEverythingHasBeenRecovered();   
    }

    public void forget(Xid xid) throws XAException {
        throw new BralevoXAException(
                "internal error: heuristically completed transaction branches not supported -> can't call forget");
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        if (!loaded) recover(TMSTARTRSCAN | TMENDRSCAN);
        acquireConnection();
        long txnId = xidMapping.map(xid);
        Exception pendingExc = null;
        try {
            // Attaches with the commit flag, then sends the commit and the done-log request, the
            // same order rollback uses.
            attach(xid, txnId, false, false, true, false, null);
            IRequest request = connection.getTxnCommitRequest(txnId, 0, true, null);
            executeRequest(request, "Commit error");
            request = connection.getTxnDoneLogRequest(txnId, 0, null);
            executeRequest(request, "Commit error");
            xidMapping.removeMapping(xid);
        } catch (Exception exc) {
            pendingExc = exc;
        } finally {
            /*
             * An exception from releaseConnection() must not override a
             * pending exception; it is only thrown when nothing is pending.
             * A pending exception is rethrown below.
             */
            try {
                releaseConnection();
            } catch (RuntimeException exc) {
                if (pendingExc == null) throw exc;
            }
            {
	            // An XAException keeps its error code, while any other exception becomes a new
	            // XAException that carries only its message.
	            if (pendingExc instanceof XAException) {
	                throw (XAException)pendingExc;
	            }
	            if (pendingExc != null) {
	                throw new XAException(pendingExc.getMessage());
	            }
            }
        }
        System.out.println("Commited xid " + xid);
        // Closes the manager and factory once this was the last mapped branch.
        closeIfEverythingHasBeenRecovered();
    }
    
    private void acquireConnection() {
        // Reopens the factory if it was closed, and reuses a connection that is already held.
        openDMF();
        if (connection == null) {
            connection = dmf._connectionFactory.allocateConnection(cInfo);
            connection.setDatastoreManager(dm);
        }
    }

    private void releaseConnection() {
        if (connection != null) {
            // The connection is made inactive before it goes back to the factory, and the field is
            // cleared so the next acquire allocates a fresh one.
            connection.setInactive();
            dmf._connectionFactory.releaseConnection(connection);
            connection = null;
        }
    }    
    
	private Xid[] collectToBeRecoveredTransactions() throws BralevoXAException {
        // While the server answers SM_TR_RECOVERING the query is retried up to 10 times, 1000 ms
        // apart; if the fourth attempt returns 0, the loop stops there after three sleeps.
        int retryCount = 10;
        int retrySleepTime = 1000;
		acquireConnection();
		List<Xid> retval = new ArrayList<Xid>();
		try {
			RPC_TR_INFO_Generic rpcInfo = null;
			int error = 0;
			while (retryCount > 0) {
				rpcInfo = new RPC_TR_INFO_Generic(connection
						.getSocketChannel(0), 0, true, null);
				error = rpcInfo.execute();
                if (error != DatastoreErrorCodes.SM_TR_RECOVERING.getCode()) {
                    break;
                }
                retryCount -= 1;
                try {
                    Thread.sleep(retrySleepTime);
                }
                catch (InterruptedException exc) {
                    // Restores the interrupt flag and stops retrying, keeping the last error code
                    // for the check below.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
			if (error != 0) {
				throw new BralevoXAException("error in RPC_TR_INFO_EX",
						XAException.XAER_RMERR, error);
			}

			RPC_TR_INFO_Generic.TransactionInfo[] txnInfos = rpcInfo.getInfo();
			for (RPC_TR_INFO_Generic.TransactionInfo info : txnInfos) {
				// Entries without an xid are skipped; each other one is returned and mapped to its
				// transaction id.
				if (info.xid != null) {
					retval.add(info.xid);
					xidMapping.addMapping(info.xid, info.transaction);
				}
			}

			// Sent after the list has been read, to end the recovery phase on the server; a
			// nonzero reply fails the scan.
			RPC_TR_DONE_RECOVERY doneRecovery = new RPC_TR_DONE_RECOVERY(
					connection.getSocketChannel(0), null);
			error = doneRecovery.execute();
			if (error != 0) {
				throw new BralevoXAException("error in RPC_TR_DONE_RECOVERY",
						XAException.XAER_RMERR, error);
			}
		} catch (IOException exc) {
			// Network failures map to XA_RBCOMMFAIL, and the finally block still gives the
			// connection back.
			throw new BralevoXAException("IOException: " + exc.getMessage(),
					XAException.XA_RBCOMMFAIL);
		} finally {
			releaseConnection();
		}
		return retval.toArray(new Xid[retval.size()]);
	}
	
	private boolean openDMF() {
	    if (dmf == null) {
	        // Creates a new factory from the stored connection info with default
	        // ConnectionProperties.
	        dmf = new DatastoreManagerFactory(cInfo, new ConnectionProperties()); 
	        dm = dmf.getDatastoreManager();
	        return true;
	    }
	    else {
	        return false;
	    }
	}
	
	private void closeDMF() {
      	// Closes the manager before its factory and nulls both, so openDMF will recreate them.
      	if (dm != null) {
   		    dm.close();
   		    dm = null;
      	}  		
	    if (dmf != null) {
   		    dmf.close();
   		    dmf = null;
      	}
	}
	
	// After everything has been recovered there is no need to keep the DMF and DM
	// open anymore. 
	public void closeIfEverythingHasBeenRecovered() {
		// xidMapping is static, so its size counts mappings held for every XAResourceBase
		// instance, not only this one.
		if (xidMapping.size() == 0) {
		    closeDMF();
		}
	}
}
