package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Generic utility RPC (type 170). A subclass puts its request data into writebuffer, whose first
 * writeBufferSize bytes go out as the stream, and parses the reply block from readbuffer.
 */
public abstract class UtGenericRPC extends StreamedRPC {

    protected static final boolean LOGGING = PackageHelper.isLoggable(UtGenericRPC.class);
    private static final String LOGNAME = UtGenericRPC.class.getName();

    /** Reply block; empty when the reply has none. */
    protected ByteBuffer readbuffer;
    /** Request data; only the first writeBufferSize bytes are sent, whatever its position. */
    protected ByteBuffer writebuffer;
    protected int writeBufferSize;

    protected UtGenericRPC(SocketChannel sc) {
        super(sc);
    }

    /**
     * Builds the request for the given utility id with the data from writeDataToBuffer.
     */
    protected final void initializeRpc(int rpcId, NetStatistics statistics) {
        if (LOGGING) LOGGER.entering(LOGNAME, "initializeRpc", new Integer(rpcId));
        initialize(statistics);
        if (_statistics != null) _statistics.entering(this);
        readbuffer = null;
        writeDataToBuffer();
        _stream = writebuffer.duplicate();
        _stream.position(0);
        _stream.limit(writeBufferSize);
        initializeRequest(2, (short) 170, false, new int[]{rpcId, 1, writeBufferSize}, null, 0L);
        finalizeRequest(writeBufferSize);
        if (LOGGING) LOGGER.exiting(LOGNAME, "initializeRpc");
    }

    /**
     * Parses the reply data in readbuffer.
     */
    public abstract void readDataFromBuffer();

    /**
     * Sets writebuffer and writeBufferSize.
     */
    public abstract void writeDataToBuffer();

    @Override
    public int complete() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "complete");
        Response r = initResponse();
        if (_error == 0) {
            // The reply block is read even when empty, so readbuffer is never null here.
            readbuffer = readVBlock(r);
            if (LOGGING) LOGGER.log(Level.FINER, "Reply block of [{0}] bytes", new Integer(r.numVBytes));
            readDataFromBuffer();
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
