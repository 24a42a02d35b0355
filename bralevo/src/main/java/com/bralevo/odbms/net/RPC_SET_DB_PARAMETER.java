/*
 * Sends one request that sets a named database parameter to a string value, and reads back only an
 * error code. initialize builds the whole request message up front, carrying the persistence flag
 * and the name and value strings. complete parses the reply header through initResponse, records
 * statistics and returns the error code.
 */
package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Set a database parameter on the server, for the running server only or also persistently.
 */
public final class RPC_SET_DB_PARAMETER extends StreamedRPC {

    public static final int TYPE = 22;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_SET_DB_PARAMETER.class);
    private static final String LOGNAME = RPC_SET_DB_PARAMETER.class.getName();

    public RPC_SET_DB_PARAMETER(SocketChannel sc) {
        super(sc);
    }

    public void initialize(String name, String value, boolean persistent, NetStatistics statistics) {
        if (LOGGING) LOGGER.entering(LOGNAME, "initialize", new Object[]{name, value});
        // The inherited initialize(statistics) runs first so that _statistics is already set when
        // entering is called on the next line.
        initialize(statistics);
        if (_statistics != null) _statistics.entering(this);
        // The persistent flag travels as a single short, 1 for persistent and 0 otherwise; the
        // name and then the value follow as strings, in that order.
        initializeRequest(1, (short) 161, false, null,
                new short[]{persistent ? (short) 1 : (short) 0}, 0L);
        ByteUtil.putString(_enetmsg, name, -1);
        ByteUtil.putString(_enetmsg, value, -1);
        finalizeRequest();
        if (LOGGING) LOGGER.exiting(LOGNAME, "initialize");
    }

    @Override
    public final int complete() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "complete");
        // The reply carries no data beyond its header, so nothing is read once initResponse has
        // set _error.
        initResponse();
        if (_statistics != null) {
            _statistics.update(NetStatistics.NET_RPC, 1L);
            _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        return _error;
    }
}
