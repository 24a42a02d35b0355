/*
 * Builds a request that carries a transaction id and a checkpoint, then turns the server's reply
 * into an error code, using the StreamedRPC base. The caller calls initialize to encode the
 * request and open the statistics bracket, then complete to parse the reply and close the bracket.
 * complete does no socket I/O of its own before initResponse.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * DONELOG to OBE
 * <p/>
 */
public final class RPC_TR_DONELOG extends StreamedRPC {

    public static final int TYPE = 12;

    /**
     * LOGGING is fixed once, at class load, so changing the logger level later does not switch
     * these log calls on or off.
     */
    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_DONELOG.class);
    private static final String LOGNAME = RPC_TR_DONELOG.class.getName();

    public RPC_TR_DONELOG(SocketChannel sc) {
        super(sc);
    }

    public void initialize(long transaction, int checkpoint, NetStatistics statistics) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_TR_DONELOG",
                    new Object[] {DatastoreLoid.asString(transaction), checkpoint});
        }

        if (LOGGING) LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);

        initialize(statistics);

        if (_statistics != null) _statistics.entering(this);

        // The flag value 6 is fixed here. The checkpoint is narrowed to short, so only its low 16
        // bits are sent: 70000 goes out as 4464.
        short flags = 6;
        initializeRequest(1, (short) 89, false, null, new short[] { flags, (short)checkpoint }, transaction);
        finalizeRequest();

        if (LOGGING) LOGGER.exiting(LOGNAME, "RPC_TR_DONELOG");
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
