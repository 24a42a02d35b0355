/*
 * Tells the server to drop the cursor kept under a result id from a query execution, sending the
 * id as the only 4-byte argument with no payload. complete reads only the reply header and returns
 * its error code. No reply data is kept, so calling initialize again reuses the instance for
 * another id.
 */
package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Drop the server cursor of a cursor query.
 */
public final class RPC_QRY_CLOSE extends StreamedRPC {

    public static final int TYPE = 18;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_QRY_CLOSE.class);
    private static final String LOGNAME = RPC_QRY_CLOSE.class.getName();

    public RPC_QRY_CLOSE(SocketChannel sc) {
        super(sc);
    }

    public void initialize(int resultId, NetStatistics statistics) {
        if (LOGGING) LOGGER.entering(LOGNAME, "initialize", new Integer(resultId));
        initialize(statistics);
        if (_statistics != null) _statistics.entering(this);
        initializeRequest(1, (short) 42, false, new int[]{resultId}, null, 0L);
        finalizeRequest();
        if (LOGGING) LOGGER.exiting(LOGNAME, "initialize");
    }

    @Override
    public final int complete() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "complete");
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
