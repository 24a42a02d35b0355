/*
 * Adapts an entity manager's local transaction to the XA protocol, one branch at a time. Starting
 * with no flags begins that transaction and records the xid. Ending moves the branch to ended,
 * suspended or rollback-only, and commit and rollback run the local transaction and return to
 * idle. One shared state and current xid guard every call, so calls must follow start, end,
 * optional prepare, then commit or rollback.
 */
package com.bralevo.jpa.core;

import javax.persistence.EntityManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XAResource implementation that tracks a single current xid
 * on top of the entity manager's transaction.
 */
public class DummyXAResource
        implements XAResource {

    enum State {
        Idle,
        Started,
        Suspended,
        Ended,
        Prepared,
        RollbackOnly
    };

    private final BralevoEntityManagerImpl em;
    private Xid currentXid;
    private State state;

    /**
     * Constructor
     *
     * @param em EntityManagerImpl instance
     */
    DummyXAResource(BralevoEntityManagerImpl em) {
        this.em = em;
        state = State.Idle;
    }

    /**
     * Check method that checks the state and the xid of the argument
     *
     * @param xid xid passed by the caller, or null for "no current xid"
     * @param expectedState State expected
     */
    private void check(Xid xid, State expectedState) throws XAException {
    	// A null xid passes only while no xid is current, which is how start checks that no branch
    	// is open.
    	if (xid == null) {
    		if (currentXid != null) {
    			throw new XAException("DummyXAResourceLimitation: passed xid is not the 'current' one");
    		}
    	} else {
    		if (currentXid == null) {
    			throw new XAException("xid not known");
    		}
    		if (!currentXid.equals(xid)) {
    			throw new XAException("DummyXAResourceLimitation: passed xid is not the 'current' one");
    		}
    	}
    	if (!(state == expectedState)) {
    			throw new XAException("Currently in state '" + state + "' but expected: '" + expectedState + "'");
    	}
    }

    private void reset() {
        currentXid = null;
        state = State.Idle;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        // A one-phase commit is accepted straight from Ended; any other commit must follow
        // prepare. For example, commit(x, true) after prepare falls to the Prepared check.
        if (onePhase && state == State.Ended) {
            check(xid, State.Ended);
        } else {
            check(xid, State.Prepared);
        }
        em.tempEntityTransaction.commit();
        reset();
    }

    public void end(Xid xid, int flags) throws XAException {
        // Ending a suspended branch with TMSUCCESS or TMFAIL is checked against Suspended; any
        // other end requires Started.
        if (!(state == State.Suspended && flags != TMSUSPEND)) {
            check(xid, State.Started);
        } else {
            check(xid, State.Suspended);
        }
        if (flags == TMSUCCESS) {
            state = State.Ended;
        } else if (flags == TMSUSPEND) {
            state = State.Suspended;
        } else if (flags == TMFAIL) {
            state = State.RollbackOnly;
        } else {
            throw new XAException("illegal value for flags passed: " + flags);
        }
    }

    public void forget(Xid xid) throws XAException {
    }

    public int getTransactionTimeout() throws XAException {
        return 0;
    }

    public boolean isSameRM(XAResource xaRes) throws XAException {
        if (xaRes instanceof DummyXAResource) {
            // Same resource manager means the very same entity manager instance.
            if (em == ((DummyXAResource) xaRes).em) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public int prepare(Xid xid) throws XAException {
        check(xid, State.Ended);
        state = State.Prepared;
        return XA_OK;
    }

    public Xid[] recover(int i) throws XAException {
        return new Xid[0];
    }

    public void rollback(Xid xid) throws XAException {
        // Rollback is allowed from Ended, Prepared or RollbackOnly; any other state fails the
        // RollbackOnly check.
        if (state == State.Ended) {
            check(xid, State.Ended);
        } else if (state == State.Prepared) {
            check(xid, State.Prepared);
        } else {
            check(xid, State.RollbackOnly);
        }
        em.tempEntityTransaction.rollback();
        reset();
    }

    public boolean setTransactionTimeout(int i) throws XAException {
        return false;
    }

    public void start(Xid xid, int flag) throws XAException {
        // Only TMNOFLAGS begins a transaction and records the xid. TMRESUME keeps the current xid,
        // and any other flag passes no check yet still sets Started.
        if (flag == TMNOFLAGS) {
            check(null, State.Idle);
            currentXid = xid;
            em.tempEntityTransaction.begin();
        } else if (flag == TMRESUME) {
            check(xid, State.Suspended);
        }
        state = State.Started; // in any case!
    }

    public EntityManager getEntityManager() {
        return em;
    }
}
