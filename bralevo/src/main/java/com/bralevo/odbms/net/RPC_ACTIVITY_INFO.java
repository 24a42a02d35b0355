/*
 * Asks the server for its lock, transaction and connection lists and turns the reply into one
 * DBActivityInfo. initialize stores the caller's arrays and builds the request in _enetmsg.
 * complete then parses the reply header, reads the V block and fills three sections in order:
 * locks, then transactions, then connections. Each section's count comes from the first three
 * 4-byte reply arguments.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.info.DBActivityInfo;
import com.bralevo.odbms.info.DBConnectInfo;
import com.bralevo.odbms.info.DBLockInfo;
import com.bralevo.odbms.info.DBTransactionInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * List the locks, transactions and connections of the server, for one session or for all. The
 * caller's arrays are filled when they are large enough, otherwise new ones are made.
 */
public final class RPC_ACTIVITY_INFO extends StreamedRPC {

    public static final int TYPE = 16;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_ACTIVITY_INFO.class);
    private static final String LOGNAME = RPC_ACTIVITY_INFO.class.getName();

    private DBLockInfo[] _locks;
    private DBTransactionInfo[] _transactions;
    private DBConnectInfo[] _connections;
    private DBActivityInfo _info;

    public RPC_ACTIVITY_INFO(SocketChannel sc) {
        super(sc);
    }

    /**
     * @param sessionName null or "" for all sessions
     */
    public void initialize(DBLockInfo[] locks, DBTransactionInfo[] transactions,
            DBConnectInfo[] connections, String sessionName, NetStatistics statistics) {
        if (LOGGING) LOGGER.entering(LOGNAME, "initialize", sessionName);
        // This call must come first because it sets _statistics, which the next line reads. It
        // also clears the error and error stack of a previous request.
        initialize(statistics);
        if (_statistics != null) _statistics.entering(this);
        _locks = locks;
        _transactions = transactions;
        _connections = connections;
        _info = null;
        // Request type 160, version 1. The three 4-byte arguments give each array's capacity, or
        // -1 for a null array, and the session name follows as the inline body.
        initializeRequest(1, (short) 160, false, new int[]{
                locks == null ? -1 : locks.length,
                transactions == null ? -1 : transactions.length,
                connections == null ? -1 : connections.length}, null, 0L);
        ByteUtil.putString(_enetmsg, sessionName, -1);
        finalizeRequest();
        if (LOGGING) LOGGER.exiting(LOGNAME, "initialize");
    }

    @Override
    public final int complete() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "complete");
        // This sets _error from the reply header. The V block is read only when _error is 0, but
        // the statistics below are updated either way.
        Response r = initResponse();
        if (_error == 0) {
            ByteBuffer v = readVBlock(r);
            // Each count is checked against the remaining block and the smallest entry size. A
            // lock is two longs and an int (20 bytes), a transaction at least a long, an int and
            // two zero-terminated strings (14), and a connection at least an int and three strings
            // (7). A count the reply omitted reads as 0.
            int numLocks = checkCount(r.msgs4Bytes[0], v, 20);
            int numTransactions = checkCount(r.msgs4Bytes[1], v, 14);
            int numConnections = checkCount(r.msgs4Bytes[2], v, 7);
            // An array at least as large as the count is reused, and its slots past the count keep
            // their old entries. Otherwise a new array of exactly count entries is made.
            if (_locks == null || _locks.length < numLocks) _locks = new DBLockInfo[numLocks];
            for (int i = 0; i < numLocks; i++) {
                long loid = v.getLong();
                long transaction = v.getLong();
                _locks[i] = new DBLockInfo(loid, transaction, v.getInt());
            }
            if (_transactions == null || _transactions.length < numTransactions) {
                _transactions = new DBTransactionInfo[numTransactions];
            }
            for (int i = 0; i < numTransactions; i++) {
                long transaction = v.getLong();
                int state = v.getInt();
                String name = ByteUtil.getString(v, -1, true);
                _transactions[i] = new DBTransactionInfo(transaction, state, name,
                        ByteUtil.getString(v, -1, true));
            }
            if (_connections == null || _connections.length < numConnections) {
                _connections = new DBConnectInfo[numConnections];
            }
            for (int i = 0; i < numConnections; i++) {
                int pid = v.getInt();
                String user = ByteUtil.getString(v, -1, true);
                String session = ByteUtil.getString(v, -1, true);
                _connections[i] = new DBConnectInfo(pid, user, session, ByteUtil.getString(v, -1, true));
            }
            // The counts are passed along because reused arrays may be longer than the part filled
            // here.
            _info = new DBActivityInfo(_locks, numLocks, _transactions, numTransactions,
                    _connections, numConnections);
        }
        if (_statistics != null) {
            _statistics.update(NetStatistics.NET_RPC, 1L);
            _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        return _error;
    }

    /** Rejects counts the block cannot hold, given the smallest size of one entry. */
    private static int checkCount(int count, ByteBuffer v, int minSize) throws IOException {
        // For example, a 100-byte block allows at most 5 locks. A negative or larger count fails
        // before any array is allocated.
        if (count < 0 || count > v.remaining() / minSize) {
            throw new IOException("Invalid number of entries [" + count + "]");
        }
        return count;
    }

    /** Null until a reply without error has been read. */
    @Override
    public DBActivityInfo getActivityInfo() {
        return _info;
    }
}
