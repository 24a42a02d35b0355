package com.bralevo.odbms;

import java.util.concurrent.ExecutorService;

/**
 * A connection factory or factory for connections that is the central 
 * place for the configuration objects. Its instances provide "connections" 
 * as specified below.
 * 
 * This interface holds the connection pooling functionality via 
 * allocate / release.
 * 
 * @see Connection
 * @see #allocateConnection
 * @see #releaseConnection
 */
public interface ConnectionFactory {

    /**
	 * Configure the instance of this connection factory with the given
	 * connection parameters and connection properties.
	 *
	 * @exception DatastoreException throws an exception in the case of an
	 *                               invalid datastore, username or password.
	 */
    public DatastoreInfo configure(ConnectionInfo ids, ConnectionProperties properties);
    /**
	* Returns the DatastoreInfo for the given connection parameters.
	* 
	* @param cid	the connection parameters (name, username, and password)
	*
	* @throws       DatastoreException may throw an exception in the case
	 *                               of an invalid database, username or
	 *                               password.
	 */
    public DatastoreInfo getDatastoreInfo(ConnectionInfo cid);
    /**
	* Allocates a connection from the factory with the given ConnectionInfo - which represent the connection parameters.
	*
	* @throws DatastoreException The DatastoreException indicates a given
	 *                            combination of datastore and user name
	 *                            as invalid.
	 */
    public Connection allocateConnection(ConnectionInfo ids);
    /**
	* Releases a connection back to the factory.  The factory decides
	* how the connection is to be treated.
	* 
	* @param c the Connection being returned
	*/
    public void releaseConnection(Connection c);
    /**
	* Invalidates a connection in the factory.  
	* 
	* @param c the Connection being invalidated.
	*/
    public void invalidateConnection(Connection c);
    /**
     * Returns connection statistics
     * @return connection statistics
     */
    ConnectionStatistics[] getConnectionStatistics();
      
    /** 
     * Closes the ConnectionFactory and all connections 
     */
    public void close();
      
    /** 
     * Closes the connections for the given connection parameters.
     */
    public void close(ConnectionInfo info, boolean isPrePurge);
      
    /**
     * Returns an {@link java.util.concurrent.ExecutorService} for executing tasks.
     */    
    public ExecutorService getExecutor();
    
    /**
     * Source of LOID generators for connections of this factory.
     */
    public LoidGeneratorFactory getLoidGeneratorFactory();
    
    /**
     * Batch size used when no other LOID batch size is given.
     */
    public int getDefaultLoidBatchSize();
}
