/*
 * Wraps one RPC so a caller can run it and read its results through IRequest, while keeping the
 * IOException from the last failed step for later inspection. initialize must run first, because
 * every method except getException, getRequestOwner and finish reads the wrapped RPC. The object
 * can be reused by calling initialize again.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.info.DBActivityInfo;

import java.io.IOException;
import java.util.Set;

/**
 * A request wrapping an RPC on behalf of its owner.
 */
public final class Request implements IRequest {

	/** The specific RPC */
	private RPC         _rpc;
	
	/** The original user object that had the request */
	final IRequestOwner _userObject;
	
	/** If an exception was caught during processing */
	IOException _exception;
	
	/** Creates a request */
	public Request(IRequestOwner userObject) {
		_userObject = userObject;
	}

	public void initialize( final RPC  rpc, final RPC parent, final boolean lock ) {
		// Reinitializing drops any exception from an earlier use, so getException only reports
		// failures of the current RPC.
		_rpc = rpc;
		_exception = null;
	}

	public void initialize( final RPC rpc, final RPC parent, final RPC other, final Runnable callback ) {
		_rpc = rpc;
		_exception = null;
	}
	
	public String getRpcClassName() {
		return _rpc.getClass().getName();
	}
	
	public int getError() {
		return _rpc.getError();
	}
	
	public IOException getException() {
		return _exception;
	}
	
	public IRequestOwner getRequestOwner() {
		return _userObject;
	}
	
	public int execute() throws IOException
	{
		try {
			return _rpc.execute();
		} catch( final IOException exc ) {
			// The exception is stored before it is rethrown, so a caller who only sees the request
			// later can still read it through getException; send and receive follow the same
			// pattern.
			_exception = exc;
			throw exc;
		}
	}
	
	public int receive() throws IOException {
		try {
			return _rpc.receive(); 
		} catch( final IOException exc ) {
			_exception = exc;
			throw exc;
		}	
	}
	
	public void send() throws IOException {
		try {
			_rpc.send();
		} catch( final IOException exc ) {
			_exception = exc;
			throw exc;
		}	
	}
	
	public ErrorStackEntry[] getErrorStack() {
		return _rpc.getErrorStack();
	}
	
	public long[] getFailedObjects() {
		return _rpc.getFailedObjects();
	}
	
	public long[] getUniqueIndexViolations() {
		return _rpc.getUniqueIndexViolations();
	}
	
	public long[] getObjectsNotFoundLoids() {
		return _rpc.getObjectsNotFoundLoids();
	}
	
	public long[] getResultObjects() {
		return _rpc.getResultObjects();
	}

	public Set<NetObject> getObjectsNotFound() {
		return _rpc.getObjectsNotFound();
	}
	
	public NetObject getNetObject() {
		return _rpc.getNetObject();
	}

	public NetObject[] getNetObjects() {
		return _rpc.getNetObjects();
	}
	
	public int isRecoveryPending() {
		// Turns the RPC's boolean flag into 1 for true and 0 for false.
		return _rpc.isRecoveryPending() ? 1 : 0;
	}
	
	public int[] getColumnDescriptions() {
		return _rpc.getColumnDescriptions();		
	}
	
	public int[] getRepFactors() {
		return _rpc.getRepFactors();
	}
	
	public Object[] getProjectionResults() {
		return _rpc.getProjectionResults();
	}
	
	public DBActivityInfo getActivityInfo() {
		return _rpc.getActivityInfo();
	}
	
	public IndexDescription[] getIndexesAndClear() {
		return _rpc.getIndexesAndClear();
	}
	
	public int getNumOfColumns() {
		return _rpc.getNumOfColumns();
	}
	
	public int[] getProperties() {
		return _rpc.getProperties();
	}
	
	public int[] getResultId() {
		// The second element is always -1; only the first carries the RPC's result id.
		return new int[] { _rpc.getResultId(), -1 };
	}
	
	public int[] getTypeIds() {
		return _rpc.getTypeIds();
	}
	
	public long getLOID() {
		return _rpc.getLOID();
	}
	
	public int getSchemaVersion() {
		return _rpc.getSchemaVersion();
	}	

	public void finish() {
        // nothing to release
    }

	/**
	 * Runs a full round trip, send and then receive. It returns TRUE when the error code is 0 and
	 * FALSE for any non-zero code; a receive that returns 5 yields FALSE.
	 */
	public Boolean call() throws Exception
	{
		try
		{
			_rpc.send();
			
			final int err = _rpc.receive();
		
			if( err == 0 )
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}
		catch( final IOException exc )
		{
			// An IOException from either step is recorded and turned into FALSE instead of
			// propagating, but other exceptions still escape.
			_exception = exc;
			return Boolean.FALSE;
		}
	}
	
}
