/*
 * Sends a lock request for one object, naming it by its LOID in the request header and passing the
 * instance and class lock modes as 2-byte arguments. complete must follow initialize. On error 0
 * it stores the first 2-byte field of the reply header on the object as its granted lock; on any
 * other error the object is not touched.
 */
package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Lock one object and its class. The granted lock is set on the object.
 */
public final class RPC_OBJ_LOCK extends StreamedRPC {

    public static final int TYPE = 4;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_OBJ_LOCK.class);
    private static final String LOGNAME = RPC_OBJ_LOCK.class.getName();

    private NetObject _object;

    public RPC_OBJ_LOCK(SocketChannel sc) {
        super(sc);
    }

    public void initialize(NetObject obj, short instanceLock, short classLock, NetStatistics statistics) {
        if (LOGGING) LOGGER.entering(LOGNAME, "initialize", obj);
        initialize(statistics);
        if (_statistics != null) _statistics.entering(this);
        _object = obj;
        // No 4-byte arguments and no payload stream, so the request is finalized without a length.
        initializeRequest(1, (short) 5, false, null, new short[]{instanceLock, classLock}, obj.getLOID());
        finalizeRequest();
        if (LOGGING) LOGGER.exiting(LOGNAME, "initialize");
    }

    @Override
    public final int complete() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "complete");
        Response r = initResponse();
        if (_error == 0) {
            _object.setLock(r.msgs2Bytes[0]);
        }
        if (_statistics != null) {
            _statistics.update(NetStatistics.NET_RPC, 1L);
            _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        return _error;
    }
}
