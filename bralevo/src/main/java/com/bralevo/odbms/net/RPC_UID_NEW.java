/*
 * Requests a new object identifier from the server and hands it back as a long. The constructor
 * stores the batch size and opens the statistics bracket. send encodes the batch size as the
 * request's single int argument and writes it. receive reads and parses the reply and, on success,
 * copies its loid into the field that getLOID reads. send must precede receive.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

    /**
     * UID_NEW to OBE.
     *
     */
    public final class RPC_UID_NEW extends RPC {
        private static final boolean LOGGING = PackageHelper.isLoggable(RPC_UID_NEW.class);
        private static final String LOGNAME = RPC_UID_NEW.class.getName();
        
        private final int _batchSize;
        /**
         * Keeps its previous value when the reply reports an error, which is 0 on a fresh
         * instance.
         */
        private long _loid;

        public RPC_UID_NEW(SocketChannel sc, int batchSize, NetStatistics statistics) {
            super(sc, statistics);

            if (LOGGING) LOGGER.entering(LOGNAME, "RPC_UID_NEW");

            if (_statistics != null) _statistics.entering(this);

            _batchSize = batchSize;

            if (LOGGING) LOGGER.exiting(LOGNAME, "RPC_UID_NEW");
        }

        public final void send() throws IOException {
            if (LOGGING) LOGGER.entering(LOGNAME, "send", _batchSize);
            if (LOGGING) LOGGER.info("Sending request");

            long t0 = _statistics != null ? _statistics.time() : 0L;

            initializeRequest(1, (short) 30, false, new int[] {_batchSize}, null, 0L);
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

            // Cleared first, so the reply replaces the request still held in the shared buffer.
            _enetmsg.clear();
            long m = readAll(_enetmsg);

            if (_statistics != null) {
                _statistics.update(NetStatistics.NET_BYTES_READ, m);
                _statistics.updateTime(NetStatistics.NET_READ_TIME, t0);
            }

            Response r = initResponse();
            if (LOGGING) LOGGER.info("Received response");

            // A nonzero code leaves _loid untouched, so getLOID is meaningful only after receive
            // has returned 0.
            if (_error == 0) {
                _loid = r.loid;
                if (LOGGING) LOGGER.log(Level.FINER, "New loid is [{0}]", DatastoreLoid.asString(_loid));
            }

            if (_statistics != null) {
                _statistics.update(NetStatistics.NET_RPC, 1L);
                _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
                _statistics.exiting(this);
            }

            if (LOGGING) LOGGER.exiting(LOGNAME, "send", _error);

            return _error;
        }

        public final long getLOID() {
            return _loid;
        }
    }
