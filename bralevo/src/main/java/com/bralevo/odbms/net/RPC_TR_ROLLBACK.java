/*
 * Builds a rollback request for one transaction through the StreamedRPC base, and later reduces
 * the reply to an error code. initialize encodes the request and opens the statistics bracket.
 * complete parses the response with initResponse, closes the bracket and returns the error, so
 * initialize must come first.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

    /**
     * ROLLBACK to OBE
     *
     */
    public final class RPC_TR_ROLLBACK extends StreamedRPC {

        public static final int TYPE = 13;
        /**
         * Read once, at class load; a later change to the logger level does not affect these
         * checks.
         */
        private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_ROLLBACK.class);
        private static final String LOGNAME = RPC_TR_ROLLBACK.class.getName();

        public RPC_TR_ROLLBACK(SocketChannel sc) {
            super(sc);
        }

        public void initialize(long transaction, boolean isPrimary, NetStatistics statistics) {
            if (LOGGING) LOGGER.entering(LOGNAME, "RPC_TR_ROLLBACK",
                        new Object[]{DatastoreLoid.asString(transaction), isPrimary});

            initialize(statistics);

            if (_statistics != null) _statistics.entering(this);

            if (LOGGING) LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);

            // Apart from the transaction id, isPrimary is the only input that changes the request:
            // it picks flag value 7 over 6. The two trailing shorts are sent as 0 every time.
            short flags = isPrimary ? (short)7 : 6;
            initializeRequest(1, (short) 90, false, null, new short[] { flags, 0, 0 }, transaction);
            finalizeRequest();

            if (LOGGING) LOGGER.exiting(LOGNAME, "RPC_TR_ROLLBACK");
        }

        /* (non-Javadoc)
         * @see com.bralevo.odbms.net.StreamedRPC#complete()
         */
        public final int complete() throws IOException {
            if (LOGGING) LOGGER.entering(LOGNAME, "complete");

            initResponse();

            if (LOGGING) LOGGER.info("Completed");

            if (_statistics != null) {
                _statistics.update(NetStatistics.NET_RPC, 1L);
                _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
                _statistics.exiting(this);
            }

            if (LOGGING) LOGGER.exiting(LOGNAME, "complete", _error);

            return _error;
        }
    }
