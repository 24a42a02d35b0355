/*
 * Reads one object whose LOID goes in the request header, with lock type and options as 2-byte
 * arguments. complete must follow initialize. On error 0 it reads the V block, skips the LOID at
 * the start of the record and lets the object decode the rest into itself, counting one received
 * object. getNetObject returns the same object passed to initialize, whether or not the reply
 * filled it.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Read one object. The reply record fills the given object in place.
 */
public final class RPC_OBJ_RD extends StreamedRPC {

    public static final int TYPE = 5;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_OBJ_RD.class);
    private static final String LOGNAME = RPC_OBJ_RD.class.getName();

    private NetObject _object;

    public RPC_OBJ_RD(SocketChannel sc) {
        super(sc);
    }

    public void initialize(NetObject obj, short lockType, short options, NetStatistics statistics) {
        if (LOGGING) LOGGER.entering(LOGNAME, "initialize", obj);
        initialize(statistics);
        if (_statistics != null) _statistics.entering(this);
        _object = obj;
        // Request type 3; the object is named by the header loid.
        initializeRequest(1, (short) 3, false, null, new short[]{lockType, options}, obj.getLOID());
        finalizeRequest();
        if (LOGGING) LOGGER.exiting(LOGNAME, "initialize");
    }

    @Override
    public final int complete() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "complete");
        Response r = initResponse();
        if (_error == 0) {
            ByteBuffer v = readVBlock(r);
            // The record starts with a LOID already known from the request; it is consumed only so
            // that the buffer sits at the object data readFrom expects.
            v.getLong();
            _object.readFrom(v);
            if (_statistics != null) _statistics.update(NetStatistics.OBJ_RECEIVED, 1L);
            if (LOGGING) LOGGER.log(Level.FINER, "Read object [{0}]", _object);
        }
        if (_statistics != null) {
            _statistics.update(NetStatistics.NET_RPC, 1L);
            _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        return _error;
    }

    @Override
    public NetObject getNetObject() {
        return _object;
    }
}
