/*
 * Requests the status of a named database over an existing channel as a streamed RPC. initialize
 * builds and finalizes a request with code 163 that carries the database name. read then fills the
 * message buffer from the channel and parses the response header. complete records statistics and
 * returns the error code left by that parsing. The calls are meant to run in that order, since
 * complete reports the _error that read sets.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * A database status RPC. Use send to send this RPC to server.
 *
 */
public final class RPC_GET_DBSTATUS extends StreamedRPC {

    public static final int TYPE = 15;

    private static final boolean LOGGING = PackageHelper.isLoggable(
            RPC_GET_DBSTATUS.class);
    private static final String LOGNAME = RPC_GET_DBSTATUS.class.getName();

    /**
     * Get DB status.
     */
    public RPC_GET_DBSTATUS(SocketChannel sc) {
        super(sc);
    }

    /**
     * Initialize DB status request for given database.
     */
    public void initialize(String dbName, NetStatistics statistics) {
        if (LOGGING) LOGGER.entering(LOGNAME, "RPC_GET_DBSTATUS");
        initialize(statistics);
        // Statistics are recorded only when _statistics is non-null after the base initialize
        // call.
        if (_statistics != null) {
            _statistics.entering(this);
        }
        if (LOGGING) LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);
        initializeRequest(1, (short) 163, false, null,
                null, 0L);
        //Database Name
        ByteUtil.putString(_enetmsg, dbName, -1);

        finalizeRequest();
        if (LOGGING) LOGGER.exiting(LOGNAME, "RPC_GET_DBSTATUS");
    }


    /**
     * Read with blocking on received buffer.
     */
    @Override
    public final void read() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "read");
        _sc.isBlocking();
        long time = (_statistics != null) ? _statistics.time() : 0L;
        int bytes = 0;
        // When the buffer has no room left, nothing is read and no response is parsed, so bytes
        // stays 0 and _error keeps its earlier value.
        if (_enetmsg.hasRemaining()) {
            bytes = readAll(_enetmsg);
            if (_statistics != null) {
                _statistics.updateTime(NetStatistics.NET_READ_TIME, time);
            }
            // Parsing the response header sets _error, which complete later returns.
            initResponse();
        }
        if (_statistics != null) {
            _statistics.update(NetStatistics.NET_BYTES_READ, bytes);
        }
        if (LOGGING) {
            LOGGER.log(Level.FINEST, "[{0}] bytes read", new Long(bytes));
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "read");
    }

    /**
     * Complete DB status request.
     */
    @Override
    public final int complete() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "complete");
        if (LOGGING) LOGGER.info("Completed");
        if (_statistics != null) {
            _statistics.update(NetStatistics.NET_RPC, 1L);
            _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        }
        // Zero means success; any other value is the error reported in the response.
        return _error;
    }
}
