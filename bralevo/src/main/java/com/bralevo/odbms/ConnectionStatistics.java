/*
 * Holds one pool's counters as an unchangeable, serializable value and formats them as a single
 * line of text, with the pool name first and the counters following in constructor order.
 */
package com.bralevo.odbms;

import java.io.Serializable;

/**
 * Snapshot of the counters of one connection pool, taken by
 * PooledConnectionFactory.getConnectionStatistics. Times are in milliseconds.
 */
public final class ConnectionStatistics implements Serializable {

    private final String _poolName;
    private final int _opened;
    private final int _inUse;
    private final int _connectionFailures;
    private final int _invalidated;
    private final int _retries;
    private final int _allocatedIdleTimeouts;
    private final int _idleTimeouts;
    private final int _allocationTimeouts;
    private final int _allocationFailures;
    private final int _maxAllocationWait;
    private final int _avgAllocationWait;

    /**
     * The last eleven parameters are consecutive ints taken by position, so the compiler does not
     * catch two of them being swapped at a call site.
     */
    public ConnectionStatistics(String poolName, int opened, int inUse, int connectionFailures,
                                int invalidated, int retries, int allocatedIdleTimeouts,
                                int idleTimeouts, int allocationTimeouts, int allocationFailures,
                                int maxAllocationWait, int avgAllocationWait) {
        // Values are stored as given: nothing checks for a null name or for negative or
        // inconsistent counts.
        _poolName = poolName;
        _opened = opened;
        _inUse = inUse;
        _connectionFailures = connectionFailures;
        _invalidated = invalidated;
        _retries = retries;
        _allocatedIdleTimeouts = allocatedIdleTimeouts;
        _idleTimeouts = idleTimeouts;
        _allocationTimeouts = allocationTimeouts;
        _allocationFailures = allocationFailures;
        _maxAllocationWait = maxAllocationWait;
        _avgAllocationWait = avgAllocationWait;
    }

    public String toString() {
        // For pool "p" with opened=3 and inUse=1, the text starts "ConnectionStatistics(p:
        // opened=3, inUse=1, connectionFailures=..." and ends with ")". A null pool name prints as
        // "null".
        StringBuffer sb = new StringBuffer("ConnectionStatistics(");
        sb.append(_poolName);
        sb.append(": opened=").append(_opened);
        sb.append(", inUse=").append(_inUse);
        sb.append(", connectionFailures=").append(_connectionFailures);
        sb.append(", invalidated=").append(_invalidated);
        sb.append(", retries=").append(_retries);
        sb.append(", allocatedIdleTimeouts=").append(_allocatedIdleTimeouts);
        sb.append(", idleTimeouts=").append(_idleTimeouts);
        sb.append(", allocationTimeouts=").append(_allocationTimeouts);
        sb.append(", allocationFailures=").append(_allocationFailures);
        sb.append(", maxAllocationWait=").append(_maxAllocationWait);
        sb.append(", avgAllocationWait=").append(_avgAllocationWait);
        sb.append(')');
        return sb.toString();
    }
}
