/*
 * Packs a group of object records into one request for the caller's operation and decodes three
 * LOID lists from the reply. initialize sizes the reused _stream from each object's recordSize and
 * writes the records. It sends the object count and buffer size as 4-byte arguments, and the
 * operation, lock type and options as 2-byte arguments. complete must follow; it reads three
 * counts from the reply header and that many LOIDs per list, in the order failed, not found,
 * unique violations. The getters return null for an empty list or before a successful reply.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Write (operation 1), delete (2) or check the timestamps of (3) a group of objects. The reply
 * lists the objects that failed, were not found or broke a unique index.
 */
public final class RPC_OBJ_GWRITE extends StreamedRPC {

    public static final int TYPE = 3;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_OBJ_GWRITE.class);
    private static final String LOGNAME = RPC_OBJ_GWRITE.class.getName();

    private static final short OP_WRITE = 1;

    /**
     * The three lists are cleared by each initialize and set only by a complete that sees error 0.
     */
    private long[] _failed;
    private long[] _notFound;
    private long[] _uniqueViolations;

    public RPC_OBJ_GWRITE(SocketChannel sc) {
        super(sc);
    }

    /**
     * The only public initialize: fail-over replay calls it by reflection.
     */
    public void initialize(NetObject[] objects, short operation, short lockType, short options,
            int bufferSize, NetStatistics statistics) {
        if (LOGGING) LOGGER.entering(LOGNAME, "initialize", new Short(operation));
        initialize(statistics);
        if (_statistics != null) _statistics.entering(this);
        _failed = null;
        _notFound = null;
        _uniqueViolations = null;
        // Images go out only when writing.
        boolean withData = operation == OP_WRITE;
        int size = 0;
        for (int i = 0; i < objects.length; i++) {
            size += objects[i].recordSize(withData);
        }
        if (_stream == null || _stream.capacity() < size) {
            // A new buffer is at least bufferSize bytes: 200 bytes of records with bufferSize 4096
            // allocates 4096, leaving room for reuse by larger groups.
            _stream = ByteUtil.allocate(Math.max(size, bufferSize));
        } else {
            _stream.clear();
        }
        for (int i = 0; i < objects.length; i++) {
            objects[i].writeTo(_stream, withData);
        }
        _stream.flip();
        initializeRequest(1, (short) 8, false, new int[]{objects.length, bufferSize},
                new short[]{operation, lockType, options}, 0L);
        finalizeRequest(_stream.remaining());
        if (_statistics != null) _statistics.update(NetStatistics.OBJ_SENT, objects.length);
        if (LOGGING) LOGGER.exiting(LOGNAME, "initialize");
    }

    @Override
    public final int complete() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "complete");
        Response r = initResponse();
        if (_error == 0) {
            ByteBuffer v = readVBlock(r);
            // The lists lie back to back in the V block, so this read order must follow header
            // fields 0, 1 and 2.
            _failed = readLoids(v, r.msgs4Bytes[0]);
            _notFound = readLoids(v, r.msgs4Bytes[1]);
            _uniqueViolations = readLoids(v, r.msgs4Bytes[2]);
            if (LOGGING) LOGGER.log(Level.FINER, "Failed [{0}], not found [{1}], unique violations [{2}]",
                    new Object[]{new Integer(r.msgs4Bytes[0]), new Integer(r.msgs4Bytes[1]),
                        new Integer(r.msgs4Bytes[2])});
        }
        if (_statistics != null) {
            _statistics.update(NetStatistics.NET_RPC, 1L);
            _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        return _error;
    }

    /** Null for an empty list. */
    private static long[] readLoids(ByteBuffer v, int count) throws IOException {
        // Null rather than an empty array, and the getters pass it on unchanged.
        if (count == 0) {
            return null;
        }
        // Dividing the remaining bytes by 8 avoids overflowing count * 8 and rejects a negative or
        // oversized count before allocating; with 20 bytes left, at most 2 LOIDs fit.
        if (count < 0 || count > v.remaining() / 8) {
            throw new IOException("Invalid number of objects [" + count + "]");
        }
        long[] loids = new long[count];
        for (int i = 0; i < count; i++) {
            loids[i] = v.getLong();
        }
        return loids;
    }

    @Override
    public long[] getFailedObjects() {
        return _failed;
    }

    @Override
    public long[] getObjectsNotFoundLoids() {
        return _notFound;
    }

    @Override
    public long[] getUniqueIndexViolations() {
        return _uniqueViolations;
    }
}
