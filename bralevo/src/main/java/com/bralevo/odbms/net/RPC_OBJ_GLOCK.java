/*
 * Asks the server to lock a group of objects and writes the granted lock back into each object.
 * Either initialize stores or builds the NetObject array and calls buildRequest, which sends the
 * LOIDs as a raw stream after the message. complete then reads one short per object from the V
 * block, in the order the LOIDs were sent.
 */
package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Lock a group of objects. The reply holds the granted lock of each object in request order.
 */
public final class RPC_OBJ_GLOCK extends StreamedRPC {

    public static final int TYPE = 1;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_OBJ_GLOCK.class);
    private static final String LOGNAME = RPC_OBJ_GLOCK.class.getName();

    private NetObject[] _objects;

    public RPC_OBJ_GLOCK(SocketChannel sc) {
        super(sc);
    }

    public void initialize(NetObject[] objects, short lockType, short options, NetStatistics statistics) {
        if (LOGGING) LOGGER.entering(LOGNAME, "initialize");
        initialize(statistics);
        if (_statistics != null) _statistics.entering(this);
        _objects = objects;
        buildRequest(lockType, options);
        if (LOGGING) LOGGER.exiting(LOGNAME, "initialize");
    }

    /**
     * Locks objects known only by LOID; a null array locks nothing.
     */
    public void initialize(long[] loids, short lockType, short options, NetStatistics statistics) {
        if (LOGGING) LOGGER.entering(LOGNAME, "initialize");
        initialize(statistics);
        if (_statistics != null) _statistics.entering(this);
        // A null array gives a request with count 0. Each new NetObject carries only its LOID
        // until the reply sets its lock.
        int count = loids == null ? 0 : loids.length;
        _objects = new NetObject[count];
        for (int i = 0; i < count; i++) {
            _objects[i] = new NetObject(loids[i]);
        }
        buildRequest(lockType, options);
        if (LOGGING) LOGGER.exiting(LOGNAME, "initialize");
    }

    private void buildRequest(short lockType, short options) {
        int count = _objects.length;
        // The stream buffer is reused when large enough. For example, 3 objects need 24 bytes, one
        // long per LOID.
        if (_stream == null || _stream.capacity() < count * 8) {
            _stream = ByteUtil.allocate(count * 8);
        } else {
            _stream.clear();
        }
        for (int i = 0; i < count; i++) {
            _stream.putLong(_objects[i].getLOID());
        }
        // Flipping makes remaining equal the LOID bytes written, which finalizeRequest records as
        // the stream length in the header.
        _stream.flip();
        // Request type 10, version 1. The object count is the only 4-byte argument, and the lock
        // type and options are the two 2-byte arguments.
        initializeRequest(1, (short) 10, false, new int[]{count}, new short[]{lockType, options}, 0L);
        finalizeRequest(_stream.remaining());
    }

    @Override
    public final int complete() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "complete");
        Response r = initResponse();
        if (_error == 0) {
            ByteBuffer v = readVBlock(r);
            // Each granted lock is a short, so 3 objects need at least 6 bytes; extra bytes are
            // ignored.
            if (v.remaining() < _objects.length * 2) {
                throw new IOException("Invalid response size [" + r.numVBytes + "]");
            }
            for (int i = 0; i < _objects.length; i++) {
                _objects[i].setLock(v.getShort());
            }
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
    public NetObject[] getNetObjects() {
        return _objects;
    }
}
