/*
 * Sends a request with no body and no arguments and reads back only the reply header. It extends
 * RPC directly and does its own socket I/O. send builds the request into _enetmsg and writes it
 * whole; receive clears the same buffer, reads the whole reply into it and parses the header, so
 * receive must follow send on the same instance. Byte counts and read and write times go to the
 * statistics when they are present.
 */
package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Asks the server to poll its replica again after a fail-over.
 */
public final class RPC_REQUEST_POLLING extends RPC {

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_REQUEST_POLLING.class);
    private static final String LOGNAME = RPC_REQUEST_POLLING.class.getName();

    public RPC_REQUEST_POLLING(SocketChannel sc, NetStatistics statistics) {
        super(sc, statistics);
        if (LOGGING) LOGGER.entering(LOGNAME, "RPC_REQUEST_POLLING");
        if (_statistics != null) _statistics.entering(this);
        if (LOGGING) LOGGER.exiting(LOGNAME, "RPC_REQUEST_POLLING");
    }

    @Override
    public final void send() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "send");
        // Write time is measured from here, so it covers building the request as well as the
        // socket write.
        long t0 = _statistics != null ? _statistics.time() : 0L;
        initializeRequest(1, (short) 112, false, null, null, 0L);
        finalizeRequest();
        long m = writeAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(NetStatistics.NET_BYTES_WRITTEN, m);
            _statistics.updateTime(NetStatistics.NET_WRITE_TIME, t0);
        }
    }

    @Override
    public final int receive() throws IOException {
        if (LOGGING) LOGGER.finest("Reading response from OBE");
        // The buffer still holds the request bytes, so it is cleared before the reply is read into
        // it.
        _enetmsg.clear();
        long t0 = _statistics != null ? _statistics.time() : 0L;
        long m = readAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(NetStatistics.NET_BYTES_READ, m);
            _statistics.updateTime(NetStatistics.NET_READ_TIME, t0);
        }
        // Sets _error from the reply header; receive returns it, with 0 meaning success.
        initResponse();
        if (_statistics != null) {
            _statistics.update(NetStatistics.NET_RPC, 1L);
            _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "receive", new Integer(_error));
        return _error;
    }
}
