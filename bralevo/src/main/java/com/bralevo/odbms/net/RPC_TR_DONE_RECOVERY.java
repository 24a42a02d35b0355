/*
 * Sends a request with no arguments and reads back a reply whose only result is an error code. The
 * constructor opens the statistics bracket. send encodes and writes the request. receive reads
 * into the shared _enetmsg buffer, parses it through initResponse and closes the bracket, so send
 * must come before receive on the same instance. Byte counts and times for both directions go into
 * the optional NetStatistics.
 */
package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

    /**
     * DONE_RECOVERY to OBE
     *
     */
    public final class RPC_TR_DONE_RECOVERY extends RPC {

        private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_DONE_RECOVERY.class);
        private static final String LOGNAME = RPC_TR_DONE_RECOVERY.class.getName();

        public RPC_TR_DONE_RECOVERY(SocketChannel sc, NetStatistics statistics) {
            super(sc, statistics);

            if (LOGGING) LOGGER.entering(LOGNAME, "RPC_TR_DONE_RECOVERY");

            if (_statistics != null) _statistics.entering(this);

            if (LOGGING) LOGGER.exiting(LOGNAME, "RPC_TR_DONE_RECOVERY");
        }

        public final void send() throws IOException {
            if (LOGGING) LOGGER.entering(LOGNAME, "send");
            if (LOGGING) LOGGER.info("Sending request");

            // The clock is read only when statistics are kept; otherwise t0 stays 0 and is never
            // used.
            long t0 = _statistics != null ? _statistics.time() : 0L;

            initializeRequest(1, (short) 0x6d, false, null, null, 0L);
            finalizeRequest();

            long m = writeAll(_enetmsg);

            if (_statistics != null) {
                _statistics.update(NetStatistics.NET_BYTES_WRITTEN, m);
                _statistics.updateTime(NetStatistics.NET_WRITE_TIME, t0);
            }
        }

        public final int receive() throws IOException {
            if (LOGGING) LOGGER.finest("Reading response from OBE");

            long t0 = _statistics != null ? _statistics.time() : 0L;

            // The buffer is cleared before reading, so the reply overwrites the encoded request
            // that send left in it, starting from position 0.
            _enetmsg.clear();
            long m = readAll(_enetmsg);

            if (_statistics != null) {
                _statistics.update(NetStatistics.NET_BYTES_READ, m);
                _statistics.updateTime(NetStatistics.NET_READ_TIME, t0);
            }

            initResponse();

            if (LOGGING) LOGGER.info("Received response");

            if (_statistics != null) {
                _statistics.update(NetStatistics.NET_RPC, 1L);
                _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
                _statistics.exiting(this);
            }

            if (LOGGING) LOGGER.exiting(LOGNAME, "send", _error);

            return _error;
        }
    }
