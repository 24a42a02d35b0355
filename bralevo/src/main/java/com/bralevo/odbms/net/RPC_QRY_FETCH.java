/*
 * Asks the server for the next batch of a cursor query and decodes it with the Result shared with
 * RPC_QRY_EXECUTE. initialize sends the result id, the absolute start row and the query's batch
 * size as 4-byte arguments with no payload. complete must follow; on error 0 it decodes the reply
 * like an execution reply. Only the LOIDs, type ids, repetition factors and rows are exposed here.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.query.DatastoreQuery;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Fetch the next batch of a cursor query, starting at an absolute row position.
 */
public final class RPC_QRY_FETCH extends StreamedRPC {

    public static final int TYPE = 17;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_QRY_FETCH.class);
    private static final String LOGNAME = RPC_QRY_FETCH.class.getName();

    private final RPC_QRY_EXECUTE.Result _result = new RPC_QRY_EXECUTE.Result();
    /**
     * Not sent in this request; it only selects how Result.read decodes the string columns of the
     * reply.
     */
    private boolean _utf8;

    public RPC_QRY_FETCH(SocketChannel sc) {
        super(sc);
    }

    public void initialize(int resultId, int skip, DatastoreQuery query, NetStatistics statistics,
            boolean utf8) {
        if (LOGGING) LOGGER.entering(LOGNAME, "initialize", new Integer(resultId));
        initialize(statistics);
        if (_statistics != null) _statistics.entering(this);
        _result.clear();
        _utf8 = utf8;
        // skip is an absolute row position: after two batches of 50 the next fetch starts at 100,
        // not at an offset from the previous fetch.
        initializeRequest(1, (short) 41, false, new int[]{resultId, skip, query.getBatchSize()},
                null, 0L);
        finalizeRequest();
        if (LOGGING) LOGGER.exiting(LOGNAME, "initialize");
    }

    @Override
    public final int complete() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "complete");
        Response r = initResponse();
        if (_error == 0) {
            _result.read(r, readVBlock(r), _utf8);
            if (_statistics != null) _statistics.update(NetStatistics.OBJ_RECEIVED, r.msgs4Bytes[1]);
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
    public long[] getResultObjects() {
        return _result.objects;
    }

    @Override
    public int[] getTypeIds() {
        return _result.typeIds;
    }

    @Override
    public int[] getRepFactors() {
        return _result.repFactors;
    }

    @Override
    public Object[] getProjectionResults() {
        return _result.rows;
    }
}
