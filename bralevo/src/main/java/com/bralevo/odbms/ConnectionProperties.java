package com.bralevo.odbms;

import java.io.Serializable;

/**
 * This object is used to set condition on connections maintained
 * in the connection pool of <code>DatastoreManager</code>.
 *
 */
public final class ConnectionProperties implements Serializable, Cloneable {

    /**
     * Default connection properties.
     */
    public final static ConnectionProperties DEFAULT_PROPERTIES = new ConnectionProperties();
    
    /** Property constant indicating an infinite timeout period */
    public static final int INFINITE_TIMEOUT = -1;

    /** Property constant indicating an immediate timeout period */
    public static final int IMMEDIATE_TIMEOUT = 0;

    /**
	 * Property constant defining the maximum number of concurrent connections which can be active at any one time.
	 */
    public static final String MAX_ACTIVE = "MaxActive";

    /** 
     * Property constant for the maximum time (in miliseconds) 
     * to wait for connection allocation if there are no available connections. 
     * IMMEDIATE_TIMEOUT (0) means fail immediately if no connections are available.
     * INFINITE_TIMEOUT (-1) means wait indefinitely for allocation.
     */
    public static final String ALLOCATION_WAIT = "MsWait";

    /** 
     * Property constant for the maximum time (in miliseconds)
     * that a connection will lie idle in the connection pool before being closed.
     * IMMEDIATE_TIMEOUT (0) means pooled connections will be destroyed immediately after they're freed
     * INFINITE_TIMEOUT (-1) means pooled connections will never be destroyed due to idle timeout.
     */
    public static final String IDLE_TIMEOUT = "IdleTimeout";

    /**
     * Property constant for the network layer connect timeout (in miliseconds).
     *
     * @see #CONNECT_RETRY_COUNT
     * @see #CONNECT_RETRY_WAIT
     */
    public static final String CONNECT_TIMEOUT = "ConnectTimeout";

    /**
     * Property constant for the network timeout (in miliseconds).
     */
    public static final String NETWORK_TIMEOUT = "NetworkTimeout";

    /**
     * Property contstant for the number of retries the network layer will make when
     * connecting to the server. A zero value sets no retries.
     *
     * @see #CONNECT_RETRY_WAIT
     */
    public static final String CONNECT_RETRY_COUNT = "ConnectRetryCount";

    /**
     * Property constant for the network layer connect retry wait (in miliseconds).<br/>
     *
     * @see #CONNECT_RETRY_COUNT
     */
    public static final String CONNECT_RETRY_WAIT = "ConnectRetryWait";

    /** Property constant for the core pool size */
    public static final String CORE_POOL_SIZE = "CorePoolSize";

    
    /**
     * 60000 ms, one minute.
     */
    public final static int DEFAULT_IDLE_TIMEOUT = 60000;

    
    /**
     * Defaults allow 10 active connections, and allocation fails at once when none are free,
     * because maxWait 0 is IMMEDIATE_TIMEOUT.
     */
    int _maxActive = 10;
    int _maxWait = 0;
    int _connectTimeout = 0;
    int _networkTimeout = 0;
    int _connectRetryCount = 0;
    /**
     * Default retry wait of 100 ms. It only matters when _connectRetryCount is above 0.
     */
    int _connectRetryWait = 100;
    /**
     * Defaults to 0, as does the flag below.
     */
    private int threadPoolSize;
    private boolean suppressSchemaModificationDetection;
    int idleTimeout = DEFAULT_IDLE_TIMEOUT;
    
    /**
     * Field initializers run in textual order, so this reads the 10 set above. Declared before
     * _maxActive, it would read 0.
     */
    int corePoolSize = _maxActive;

    /**
     * Default of 1024.
     */
    private int defaultLoidBatchSize = 1024;

    /**
    * This is the constructor to instantiate default connection properties.
    */
    public ConnectionProperties() {
    }

    /** 
     * Gets the connect retry count.
     *
     * @see #getConnectTimeout 
     * @see #getConnectRetryWait ()
     */
    public int getConnectRetryCount() {
        return _connectRetryCount;
    }

    /** 
     * Gets the connect retry wait. Default is 100 ms.
     *
     * @see #getConnectTimeout()
     * @see #getConnectRetryCount()
     */
    public int getConnectRetryWait() {
        return _connectRetryWait;
    }

    /** Gets the connect timeout, default is 0 */
    public int getConnectTimeout() {
        return _connectTimeout;
    }

    /** Gets the maximum number of connections which can be active at one time. */
    public int getMaxActive() {
        return _maxActive;
    }

    /** 
     * Gets the maximum time (in milliseconds) to wait for connection allocation. 
     * IMMEDIATE_TIMEOUT (0) means fail immediately if no connections are available.
     * INFINITE_TIMEOUT (-1) means wait indefinitely for allocation.
     */
    public int getMaxWait() {
        return _maxWait;
    }

    public int getNetworkTimeout() {
        return _networkTimeout;
    }

    /**
	 * Sets the connect retry count. Default is 0 (no retry).
	 *
	 * @see #setConnectTimeout(int)
	 * @see #setConnectRetryWait(int)
	 */
    public void setConnectRetryCount(int count) {
        _connectRetryCount = count;
    }

    /**
	 * Sets the connect retry wait. Default is 100 ms.
	 *
	 * @see #setConnectTimeout(int)
	 * @see #setConnectRetryCount(int)
	 */
    public void setConnectRetryWait(int waitTime) {
        _connectRetryWait = waitTime;
    }

    /**
    * This sets the connect timeout for the number of miliseconds to wait
    * for the connection attempt to be established.
    * The default is 0.
    *
    * @param connectTimeout This set the connectTimeout attribute of the
    * ConnectionProperties.
    * 
    */
    public void setConnectTimeout(int connectTimeout) {
        _connectTimeout = connectTimeout;
    }

    /**
    * This sets the network timeout in miliseconds.
    * The default is 0.
    *
    * @param networkTimeout This set the networkTimeout attribute of the
    * ConnectionProperties.
    * 
    */
    public void setNetworkTimeout(int networkTimeout) {
        _networkTimeout = networkTimeout;
    }
    
    /**
    * This sets the maximum number of connections
    * which can be active at any one time. The core pool size is
    * lowered to this value if it is larger.
    *
    * @param maxActive This set the maxActive attribute of the
    * ConnectionProperties.
    */
    public void setMaxActive(int maxActive) {
        _maxActive = maxActive;
        // Only lowers corePoolSize, never raises it. With core 10, setMaxActive(4) makes core 4; a
        // later setMaxActive(20) leaves core at 4.
        if (maxActive < corePoolSize) corePoolSize = maxActive;
    }

    /**
	 * This sets the maximum time to wait for connection allocation, default is
	 * IMMEDIATE_TIMEOUT (0),
	 * meaning fail allocation immediately if no connections are available.
	 * INFINITE_TIMEOUT (-1) means wait indefinitely.
	 *
	 * @param maxWait This set the maxWait attribute of the ConnectionProperties.
	 */
    public void setMaxWait(int maxWait) {
        _maxWait = maxWait;
    }

    public int getThreadPoolSize() {
        return threadPoolSize;
    }

    public void setThreadPoolSize(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    public boolean isSuppressSchemaModificationDetection() {
        return suppressSchemaModificationDetection;
    }

    public void setSuppressSchemaModificationDetection(
            boolean suppressSchemaModificationDetection) {
        this.suppressSchemaModificationDetection =
                suppressSchemaModificationDetection;
    }

    /**
     * Get the default LOID batch-size.
     * @return default batch-size
     *
     * @see #setDefaultLoidBatchSize(int)
     */
    public int getDefaultLoidBatchSize() {
        return defaultLoidBatchSize;
    }

    /**
     * Set the default LOID batch-size.
     *
     * @param i default batch-size
     * @see #getDefaultLoidBatchSize()
     */
    public void setDefaultLoidBatchSize(int i) {
        defaultLoidBatchSize = i;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public void setCorePoolSize(int corePoolSize) {
        // Clamped to the current maximum, so with maxActive 10 a request for 15 stores 10. Raise
        // maxActive first when raising both. Values are not checked for being negative.
        if (corePoolSize > _maxActive) corePoolSize = _maxActive;
        this.corePoolSize = corePoolSize;
    }

    /**
     * Shows only the six pool and network fields, and ends with a trailing ", ".
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[MaxActive=");
        buffer.append(_maxActive);
        buffer.append("], ");
        buffer.append("[MsWait=");
        buffer.append(_maxWait);
        buffer.append("], ");
        buffer.append("[ConnectTimeout=");
        buffer.append(_connectTimeout);
        buffer.append("], ");
        buffer.append("[NetworkTimeout=");
        buffer.append(_networkTimeout);
        buffer.append("], ");
        buffer.append("[ConnectRetryCount=");
        buffer.append(_connectRetryCount);
        buffer.append("], ");
        buffer.append("[ConnectRetryWait=");
        buffer.append(_connectRetryWait);
        buffer.append("], ");
        return buffer.toString();
    }

    /**
     * Each field is copied by hand, so a new field must be added here as well.
     * defaultLoidBatchSize is not among them, so the clone carries the default 1024.
     */
    public ConnectionProperties cloneMe() {
        ConnectionProperties clone = new ConnectionProperties();
	    clone._connectRetryCount = _connectRetryCount;
	    clone._connectRetryWait = _connectRetryWait;
	    clone._connectTimeout = _connectTimeout;
	    clone._maxActive = _maxActive;
	    clone._maxWait = _maxWait;
	    clone._networkTimeout = _networkTimeout;
        clone.threadPoolSize = threadPoolSize;
	    clone.idleTimeout = idleTimeout;
	    clone.corePoolSize = corePoolSize;
        clone.suppressSchemaModificationDetection =
                suppressSchemaModificationDetection;
    	return clone;
    }

    /**
     * defaultLoidBatchSize takes no part in equality.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof ConnectionProperties) {
            ConnectionProperties rhs = (ConnectionProperties) o;
            return rhs._connectRetryCount == this._connectRetryCount &&
                    rhs._connectRetryWait == this._connectRetryWait &&
                    rhs._connectTimeout == this._connectTimeout &&
                    rhs._maxActive == this._maxActive &&
                    rhs._maxWait == this._maxWait &&
                    rhs._networkTimeout == this._networkTimeout &&
                    rhs.idleTimeout == this.idleTimeout &&
                    rhs.corePoolSize == this.corePoolSize &&
                    rhs.suppressSchemaModificationDetection ==
                            this.suppressSchemaModificationDetection &&
                    rhs.threadPoolSize == this.threadPoolSize;
        } else {
            return false;
        }
    }

    /**
     * A constant keeps hashCode consistent with equals for this mutable object, at the cost of
     * every instance sharing one hash bucket.
     */
    public int hashCode() {
    	return 0;
    }
}
