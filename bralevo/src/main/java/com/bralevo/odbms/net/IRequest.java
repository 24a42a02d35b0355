package com.bralevo.odbms.net;

import com.bralevo.odbms.info.DBActivityInfo;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * A request on the network.
 */
public interface IRequest extends Callable<Boolean> {

    /**
     * Initialization of one RPC (this is the typical use case).
     * @param primary   RPC to communicate with the primary server
     * @param secondary RPC to communicate with the replica server (can be null)
     * @param serialize execute the primary and replica requests one after the other
     */
    public void initialize(RPC primary, RPC secondary, boolean serialize);

    /**
     * Initialization with a substitute RPC that replaces the Replica RPC.
     * @param primary   RPC to communicate with the primary server
     * @param secondary RPC to communicate with the replica server (can be null)
     */
    public void initialize(RPC primary, RPC secondary, RPC substitute, Runnable substituteInitialize);

    /**
     * Get the RPC class name to resolve the response.
     * @return RPC class name
     */
    public String getRpcClassName();

    /**
     * Get possible error code.
     * @return error code or 0 if the request executed successfully
     */
    public int getError();

    /**
     * Get possible exception.
     * @return exception the request caused
     */
    public IOException getException();

    /**
     * A fail-over request reports a failed server to this owner and reads its status.
     */
    public IRequestOwner getRequestOwner();

    /**
     * Execute the request.
     *
     * @return error code
     * @throws IOException an error occured
     */
    public int execute() throws IOException;

    /**
     * Send the request asynchronously.
     */
    public void send() throws IOException;

    /**
     * Receive the response from the server asynchronously.
     * Must not return before the request has been completely executed.
     *
     * @return error code (may throw an exception)
     */
    public int receive() throws IOException;

    /**
     * The result may be null when no error stack was recorded.
     */
    public ErrorStackEntry[] getErrorStack();

    /**
     * This method is typically used for a cleanup action at the end of an asynchronous request.
     */
    public void finish();

    // RPC calls

    public long[] getFailedObjects();

    /**
     * @return unique index violations
     */
    public long[] getUniqueIndexViolations();

    public long[] getResultObjects();

    public Set<NetObject> getObjectsNotFound();

    /**
     * @return object not found loids
     */
    public long[] getObjectsNotFoundLoids();

    public NetObject getNetObject();

    public NetObject[] getNetObjects();

    /**
     * A fail-over request packs the primary's flags in the low two bits and the replica's flags
     * above them. It returns 0 once only one server is in use.
     */
    public int isRecoveryPending();

    public int[] getColumnDescriptions();

    public int[] getRepFactors();

    public Object[] getProjectionResults();

    public int getNumOfColumns();

    public int[] getProperties();

    /**
     * A fail-over request may put the primary's id in slot 0 and the replica's in slot 1, with -1
     * marking a slot that is not used.
     */
    public int[] getResultId();

    public int[] getTypeIds();

    public DBActivityInfo getActivityInfo();

    public IndexDescription[] getIndexesAndClear();

    public long getLOID();

    /**
     * While both servers are active, a fail-over request returns the sum of both servers'
     * versions.
     */
    public int getSchemaVersion();
}
