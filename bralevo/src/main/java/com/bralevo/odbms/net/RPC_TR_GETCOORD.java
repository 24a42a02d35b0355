/*
 * Asks the server for its coordinator names and returns them as strings. send writes a request
 * with no arguments. receive reads the fixed reply into _enetmsg; if the reply shows no error and
 * is marked streaming, receive reads a second, variable-length block of the size the reply states
 * and decodes the names from it. The number of names is the first 4-byte value of the reply. The
 * statistics bracket opens in the constructor and closes at the end of receive.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

    /**
     * GETCOORD to OBE
     *
     */
    public final class RPC_TR_GETCOORD extends RPC {
        private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_GETCOORD.class);
        private static final String LOGNAME = RPC_TR_GETCOORD.class.getName();

        /**
         * Stays null until a streaming reply with no error is received, so getCoordinators returns
         * null after an error or after a non-streaming reply.
         */
        private String[] _coordinators;

        public RPC_TR_GETCOORD(SocketChannel sc, NetStatistics statistics) {
            super(sc, statistics);

            if (LOGGING) LOGGER.entering(LOGNAME, "RPC_TR_GETCOORD");

            if (_statistics != null) _statistics.entering(this);

            if (LOGGING) LOGGER.exiting(LOGNAME, "RPC_TR_GETCOORD");
        }

        public final void send() throws IOException {
            if (LOGGING) LOGGER.entering(LOGNAME, "send");
            if (LOGGING) LOGGER.info("Sending request");

            long t0 = _statistics != null ? _statistics.time() : 0L;

            initializeRequest(2, (short) 0x6f, false, null, null, 0L);
            finalizeRequest();

            long m = writeAll(_enetmsg);

            if (_statistics != null) {
                _statistics.update(NetStatistics.NET_BYTES_WRITTEN, m);
                _statistics.updateTime(NetStatistics.NET_WRITE_TIME, t0);
            }
        }

        public final int receive() throws IOException {
            if (LOGGING) LOGGER.finest("Reading response from OBE");

            _enetmsg.clear();
            long t0 = _statistics != null ? _statistics.time() : 0L;

            long m = readAll(_enetmsg);

            if (_statistics != null) {
                _statistics.update(NetStatistics.NET_BYTES_READ, m);
                _statistics.updateTime(NetStatistics.NET_READ_TIME, t0);
            }

            Response r = initResponse();
            if (LOGGING) LOGGER.info("Received response");

            if (_error == 0) {
                if (r.streaming) {
                    int count = r.msgs4Bytes[0];

                    if (LOGGING) LOGGER.log(Level.INFO, "Number of coordinators is [{0}]", count);

                    // A negative size is refused with an IOException before any buffer is
                    // allocated.
                    if (r.numVBytes < 0) {
                        throw new IOException("Invalid response size [" + r.numVBytes + "]");
                    }

                    ByteBuffer bb = ByteUtil.allocate(r.numVBytes);

                    t0 = _statistics != null ? _statistics.time() : 0L;
                    m = readAll(bb);

                    if (_statistics != null) {
                        _statistics.update(NetStatistics.NET_BYTES_READ, m);
                        _statistics.updateTime(NetStatistics.NET_READ_TIME, t0);
                    }

                    // After flip, remaining is the number of bytes actually read into bb.
                    bb.flip();
                    // The count is bounded by the bytes on hand, so a count of 50 against 40 read
                    // bytes throws here instead of sizing a large array, while 3 names in 40 bytes
                    // pass.
                    if (count < 0 || count > bb.remaining()) {
                        throw new IOException("Invalid number of coordinators [" + count + "]");
                    }
                    _coordinators = new String[count];
                    for (int i = 0; i < _coordinators.length; i++) {
                        _coordinators[i] = ByteUtil.getString(bb, -1, false);
                        if (LOGGING) LOGGER.log(Level.INFO, "Got coordinator [{0}]", _coordinators[i]);
                    }
                }
            }

            if (_statistics != null) {
                _statistics.update(NetStatistics.NET_RPC, 1L);
                _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
                _statistics.exiting(this);
            }

            if (LOGGING) LOGGER.exiting(LOGNAME, "send", _error);

            return _error;
        }

        /**
         * Returns the internal array itself, not a copy.
         */
        public final String[] getCoordinators() {
            return _coordinators;
        }
    }
