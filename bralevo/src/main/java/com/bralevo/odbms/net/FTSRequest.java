package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreErrorCodes;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.info.DBActivityInfo;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

/**
 * A fail-over request sends the same request to two physical connections
 * on the network and detects and handles failures of the primary server by switching
 * to the secondary server.
 */
public final class FTSRequest implements IRequest {

    /**
     * Read once when the class loads. Only "true", in any case, turns on printing of both servers'
     * results to System.err.
     */
    public static final boolean DEBUG_FTS = new Boolean(System.getProperty("bralevo.logging.fts", "false"));

    final IRequestOwner owner;

    // request elements to handle the two requests to the primary and replica server
    final Request[] requests = new Request[]{new Request(null), new Request(null)};

    // handle a request for the primary server only
    boolean justPrimary;

    // fields to keep information about the request execution
    IOException exception;
    int error;
    ErrorStackEntry[] errorStack;
    boolean serialize;
    /**
     * Chooses which request the result getters read: 0 is the primary, 1 is the replica. It is set
     * to 1 only when handleErrorsAndExceptions switches to the replica.
     */
    int returnIdx;

    // indicate if the rep obj of the object to flush is updated immediately or in a separate txn
    boolean flushRepObjImmediately;
    boolean flushRepObjInSeparateTxn;

    // action run once by finish()
    private Runnable pendingAction;

    // Replacement for the Replica RPC, used after a successful primary call.
    private RPC substituteRPC;
    private Runnable substituteRPCinitialize;

    // runs the replica request in parallel to the primary request
    private final ExecutorService executor;

    /**
     * The executor may be null; execute() then runs the primary and replica one after the other.
     */
    public FTSRequest(IRequestOwner owner, ExecutorService executor) {
        this.owner = owner;
        this.executor = executor;
    }

    /**
     * Initialize with real RPCs. Prepare for one or two RPCs. If the secondary RPC object
     * is null only the primary server will be used.
     *
     * @param primary   RPC for the primary server
     * @param secondary RPC for the replica server
     * @param serialize execute the primary and replica requests one after the other
     */
    @Override
    public void initialize(RPC primary, RPC secondary, boolean serialize) {
        // Resets all per-execution state so this object and its two Request elements can be reused
        // for the next RPC.
        error = 0;
        errorStack = null;
        exception = null;
        returnIdx = 0;
        flushRepObjImmediately = false;
        flushRepObjInSeparateTxn = false;
        this.serialize = serialize;
        substituteRPC = null;
        substituteRPCinitialize = null;

        requests[0].initialize(primary, null, false);

        // Without a secondary, requests[1] keeps its previous RPC. It is never executed, because
        // justPrimary short-cuts execute().
        if (secondary == null) {
            justPrimary = true;
        } else {
            justPrimary = false;
            requests[1].initialize(secondary, null, false);
        }
    }

    /**
     * Initialize with a substitute RPC that replaces the Replica RPC.
     *
     * @param primary              RPC for the primary server
     * @param secondary            RPC for the replica server
     * @param substitute           RPC replacing the replica RPC
     * @param substituteInitialize run before the substitute RPC is used (may be null)
     */
    @Override
    public void initialize(RPC primary, RPC secondary, RPC substitute, Runnable substituteInitialize) {
        // Serialized mode is forced, because the substitute can only be chosen once the primary's
        // result is known.
        initialize(primary, secondary, true);
        substituteRPC = substitute;
        substituteRPCinitialize = substituteInitialize;
    }

    /**
     * Controls how the rep object of a flushed object is updated on the server.
     *
     * @param immediate change Rep object of the flushed object immediately (true/false)
     * @param serialize change Rep object of the flushed object in a separate transaction (immediately must be also true)
     */
    public void setFlushRepObj(boolean immediate, boolean serialize) {
        // initialize clears both flags, so call this after initialize or the values are lost.
        flushRepObjImmediately = immediate;
        flushRepObjInSeparateTxn = serialize;
    }

    @Override
    public String getRpcClassName() {
        return requests[0].getRpcClassName();
    }

    @Override
    public int getError() {
        return error;
    }

    @Override
    public IOException getException() {
        return exception;
    }

    @Override
    public ErrorStackEntry[] getErrorStack() {
        return errorStack;
    }

    @Override
    public IRequestOwner getRequestOwner() {
        return owner;
    }

    /**
     * Lock errors (deadlock, timeout, would block) of the primary server suppress the
     * request to the secondary server.
     *
     * @return true/false
     */
    private static boolean checkInhibitSecondary(final int err) {
        // Only lock errors count here; network errors are handled by isNetError.
        boolean result = false;

        result |= err == DatastoreErrorCodes.SM_LOCK_DEADLOCK.getCode();
        result |= err == DatastoreErrorCodes.SM_LOCK_TIMEDOUT.getCode();
        result |= err == DatastoreErrorCodes.SM_LOCK_WOULDBLOCK.getCode();

        return result;
    }

    @Override
    public int receive() throws IOException {
        // Receiving runs the whole request synchronously; send() has nothing to do.
        return execute();
    }

    @Override
    public void send() throws IOException {
        // nothing needs to be done here
    }

    @Override
    public int execute() throws IOException {

        // Single-server path: there is no fail-over handling and no finish() call. An exception is
        // stored and rethrown.
        if (justPrimary) {
            try {
                error = requests[0].execute();
                return error;
            } catch (IOException exc) {
                exception = exc;
                throw exc;
            }
        }

        if (serialize || executor == null) {

            IOException exc1 = null;
            IOException exc2 = null;
            int err1;

            // An exception is recorded with err1 = 0, so both servers' outcomes can be judged
            // together afterwards.
            try {
                err1 = requests[0].execute();
            } catch (IOException exc) {
                exc1 = exc;
                err1 = 0;
            }

            // a lock error on the primary server: skip the secondary server
            if (checkInhibitSecondary(err1)) {
                error = err1;
                return err1;
            }

            // Here substituteRPC replaces the Replica RPC.
            if (substituteRPC != null && err1 == 0 && exc1 == null) {
                if (substituteRPCinitialize != null) {
                    substituteRPCinitialize.run();
                }
                requests[1].initialize(substituteRPC, null, false);
            }

            int err2;

            try {
                err2 = requests[1].execute();
            } catch (IOException exc) {
                exc2 = exc;
                err2 = 0;
            }

            try {
                return handleErrorsAndExceptions(err1, exc1, err2, exc2);
            } finally {
                // finish() runs even when handleErrorsAndExceptions throws.
                finish();
            }
        } else {

            FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {

                @Override
                public Integer call() throws Exception {
                    return new Integer(requests[1].execute());
                }
            });

            // The replica is started before the primary so both run at the same time; task.get()
            // below waits for it.
            executor.execute(task);

            IOException exc1 = null;
            IOException exc2 = null;
            int err1;

            try {
                err1 = requests[0].execute();
            } catch (IOException exc) {
                exc1 = exc;
                err1 = 0;
            }

            int err2;

            try {
                err2 = (task.get()).intValue();
            } catch (InterruptedException iexc) {
                // An interruption while waiting is turned into an unchecked exception.
                throw new RuntimeException("unexpected interrupted exception");
            } catch (ExecutionException eexc) {
                // determine the exception type
                if (eexc.getCause() instanceof IOException) {
                    err2 = 0;
                    exc2 = (IOException) eexc.getCause();
                } else {
                    throw new RuntimeException("unexpected exception type", eexc.getCause());
                }
            }

            try {
                return handleErrorsAndExceptions(err1, exc1, err2, exc2);
            } finally {
                finish();
            }
        }
    }

    @Override
    public long[] getFailedObjects() {
        // This and the other result getters read from the request chosen by returnIdx.
        return requests[returnIdx].getFailedObjects();
    }

    @Override
    public long[] getUniqueIndexViolations() {
        return requests[returnIdx].getUniqueIndexViolations();
    }

    @Override
    public long[] getObjectsNotFoundLoids() {
        return requests[returnIdx].getObjectsNotFoundLoids();
    }

    @Override
    public long[] getResultObjects() {
        return requests[returnIdx].getResultObjects();
    }

    @Override
    public Set<NetObject> getObjectsNotFound() {
        return requests[returnIdx].getObjectsNotFound();
    }

    @Override
    public NetObject getNetObject() {
        return requests[returnIdx].getNetObject();
    }

    @Override
    public NetObject[] getNetObjects() {
        return requests[returnIdx].getNetObjects();
    }

    @Override
    public int isRecoveryPending() {
        if (justPrimary || returnIdx == 1)
            return 0;

        // Primary flags occupy the low two bits and the replica's flags sit above them. For
        // example, primary 1 and replica 1 give 1 | (1 << 2) = 5.
        return requests[0].isRecoveryPending() | (requests[1].isRecoveryPending() << 2);
    }

    @Override
    public int[] getColumnDescriptions() {
        return requests[returnIdx].getColumnDescriptions();
    }

    @Override
    public int[] getRepFactors() {
        return requests[returnIdx].getRepFactors();
    }

    @Override
    public Object[] getProjectionResults() {
        return requests[returnIdx].getProjectionResults();
    }

    @Override
    public DBActivityInfo getActivityInfo() {
        return requests[returnIdx].getActivityInfo();
    }

    @Override
    public IndexDescription[] getIndexesAndClear() {
        return requests[returnIdx].getIndexesAndClear();
    }

    /**
     * The order of the checks matters. Full success comes first, then both unreachable, then a
     * one-sided failure that switches servers, then both failed, and finally a comparison of the
     * plain error codes.
     */
    private int handleErrorsAndExceptions(int err1, IOException exc1, int err2, IOException exc2)
            throws IOException {

        if (DEBUG_FTS) {
            if (err1 != 0)
                System.err.println("err1: " + err1);
            if (err2 != 0)
                System.err.println("err2: " + err2);
            if (exc1 != null) {
                System.err.println("exc1: " + exc1);
                exc1.printStackTrace(System.err);
            }
            if (exc2 != null) {
                System.err.println("exc2: " + exc2);
                exc2.printStackTrace(System.err);
            }
        }

        if (err1 == 0 && err2 == 0 && exc1 == null && exc2 == null)
            return 0;

        // When both servers threw, the primary's exception wins.
        if (exc1 != null && exc2 != null) {
            // both servers are not reachable
            exception = exc1;
            throw exc1;
        }

        boolean netError1 = isNetError(err1);
        boolean netError2 = isNetError(err2);

        // A failure is an exception or a network error. The switch only happens when the other
        // side has neither, and the owner is told which server failed.
        if ((exc1 != null || netError1) && netError2 == false && exc2 == null) {
            // primary failed and replica did not: switch to replica
            error = err2;
            returnIdx = 1;
            owner.serverFailed(true, flushRepObjImmediately, flushRepObjInSeparateTxn);
            return err2;
        } else if ((exc2 != null || netError2) && netError1 == false && exc1 == null) {
            // replica failed and primary did not: continue with primary
            error = err1;
            returnIdx = 0;
            owner.serverFailed(false, flushRepObjImmediately, flushRepObjInSeparateTxn);
            return err1;
        }

        // Both sides failed in different ways; whichever side threw has its exception rethrown.
        if (exc1 != null && netError2) {
            // both servers failed: throw the exception of the primary
            exception = exc1;
            error = err2;
            throw exc1;
        } else if (exc2 != null && netError1) {
            // both servers failed: throw the exception of the replica
            exception = exc2;
            error = err1;
            throw exc2;
        } else if (netError1 && netError2) {
            // both servers failed with a network error: return the first
            error = err1;
            return err1;
        }

        // Non-network errors must match. If the primary returns 0 and the replica a non-network
        // error, this throws instead of returning.
        if (err1 != err2) {
            throw new DatastoreException("FTS: inconsistent error codes obtained: " + err1 + " vs. " + err2);
        }

        error = err1;
        return err1;
    }

    private static boolean isNetError(final int err) {
        boolean result = false;

        // low-level error codes
        result |= err == DatastoreErrorCodes.SM_E_SDA_CRASHED.getCode();
        result |= err == DatastoreErrorCodes.SM_SHM_SHUTTING_DOWN.getCode();

        result |= err == DatastoreErrorCodes.SM_DB_IS_UNSTARTABLE.getCode();
        result |= err == DatastoreErrorCodes.SM_TR_NEW_XACTS_BLOCKED.getCode();
        result |= err == DatastoreErrorCodes.SM_TR_UPDATES_BLOCKED.getCode();

        result |= err == DatastoreErrorCodes.NET_ENOPN.getCode();
        result |= err == DatastoreErrorCodes.NET_ETIMEO.getCode();
        result |= err == DatastoreErrorCodes.NET_EREAD.getCode();
        result |= err == DatastoreErrorCodes.NET_EWRITE.getCode();
        result |= err == DatastoreErrorCodes.NET_ECONNECT.getCode();
        result |= err == DatastoreErrorCodes.NET_ECONLOST.getCode();

        // engine error codes
        result |= err == DatastoreErrorCodes.UT_DB_IS_UNSTARTABLE.getCode();
        result |= err == DatastoreErrorCodes.UT_ER_SDA_CRASHED.getCode();
        result |= err == DatastoreErrorCodes.UT_ER_STARTDB.getCode();
        result |= err == DatastoreErrorCodes.UT_SS_CONNECTION_TIMEOUT.getCode();
        result |= err == DatastoreErrorCodes.UT_ER_SDA_INIT.getCode();
        result |= err == DatastoreErrorCodes.UT_DB_NOT_FOUND.getCode();
        result |= err == DatastoreErrorCodes.UT_ER_RECOVERY.getCode();

        // VSL error code
        result |= err == DatastoreErrorCodes.VSL_SHM_ELOCAT.getCode();

        return result;
    }

    @Override
    public int getNumOfColumns() {
        return requests[returnIdx].getNumOfColumns();
    }

    @Override
    public int[] getProperties() {
        return requests[returnIdx].getProperties();
    }

    @Override
    public int[] getResultId() {
        // With status 1, the first id of each request is returned, primary first.
        if (owner.getStatus() == 1) {
            final int[] a1 = requests[0].getResultId();
            final int[] a2 = requests[1].getResultId();
            return new int[]{a1[0], a2[0]};
        } else if (returnIdx == 1) {
            // The replica's id is moved into slot 1 and slot 0 is set to -1. This changes the
            // array returned by the request and needs at least two elements.
            final int[] arr = requests[returnIdx].getResultId();
            arr[1] = arr[0];
            arr[0] = -1;
            return arr;
        } else if (owner.getStatus() == 2) {
            final int[] arr = requests[0].getResultId();
            arr[1] = arr[0];
            arr[0] = -1;
            return arr;
        } else if (owner.getStatus() == 3) {
            // nothing to set
            return requests[0].getResultId();
        } else {
            throw new DatastoreException("assertion: illegal state");
        }
    }

    @Override
    public int[] getTypeIds() {
        return requests[returnIdx].getTypeIds();
    }

    @Override
    public long getLOID() {
        return requests[returnIdx].getLOID();
    }

    @Override
    public int getSchemaVersion() {
        // with both servers active, sum up both schema versions
        if (owner.getStatus() == 1) {
            // With status 1, the versions of both servers are added together.
            return requests[0].getSchemaVersion() + requests[1].getSchemaVersion();
        } else {
            return requests[returnIdx].getSchemaVersion();
        }
    }

    @Override
    public void finish() {
        if (pendingAction != null) {
            // The action is cleared before it runs, so it runs at most once even if it throws or
            // calls finish() again.
            Runnable tmpActions = pendingAction;
            // run the action only once
            pendingAction = null;
            tmpActions.run();
        }
    }

    public void setPendingAction(Runnable pendingAction) {
        this.pendingAction = pendingAction;
    }

    /**
     * Returns true only for error code 0. An IOException gives false, while other exceptions
     * propagate.
     */
    @Override
    public Boolean call() throws Exception {
        try {
            int err = execute();
            if (err == 0) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } catch (IOException exc) {
            return Boolean.FALSE;
        }
    }


}
