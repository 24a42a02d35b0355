/*
 * Writes one object's full record, image included, and reads back only an error code. The
 * constructor already applies the statistics, and initialize applies the ones it is given again.
 * initialize sizes the reused _stream to recordSize(true), writes the record, names the object by
 * LOID in the header and passes flags as the only 2-byte argument. complete reads the reply header
 * and returns its error code without decoding a body.
 */
package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Write one object with its image. Fail-over uses it to store the replication object.
 */
public final class RPC_OBJ_WRITE extends StreamedRPC {

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_OBJ_WRITE.class);
    private static final String LOGNAME = RPC_OBJ_WRITE.class.getName();

    public RPC_OBJ_WRITE(SocketChannel sc, NetStatistics statistics) {
        super(sc);
        initialize(statistics);
    }

    public void initialize(NetObject obj, short flags, NetStatistics statistics) {
        if (LOGGING) LOGGER.entering(LOGNAME, "initialize", obj);
        initialize(statistics);
        if (_statistics != null) _statistics.entering(this);
        // The same true flag is used for sizing and for writeTo, so the buffer holds exactly the
        // record with its image.
        int size = obj.recordSize(true);
        if (_stream == null || _stream.capacity() < size) {
            _stream = ByteUtil.allocate(size);
        } else {
            _stream.clear();
        }
        obj.writeTo(_stream, true);
        _stream.flip();
        initializeRequest(1, (short) 4, false, null, new short[]{flags}, obj.getLOID());
        finalizeRequest(_stream.remaining());
        if (_statistics != null) _statistics.update(NetStatistics.OBJ_SENT, 1L);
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
