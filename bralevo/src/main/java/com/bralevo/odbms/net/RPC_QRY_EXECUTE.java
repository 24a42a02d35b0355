/*
 * Sends a compiled query and decodes its reply into a Result that the getters expose. initialize
 * wraps the query bytes as the payload. It sends options and byte length as 4-byte arguments, and
 * instance lock, class lock and a UTF-8 flag as 2-byte arguments. complete must follow; on error 0
 * it hands the reply header and V block to Result.read, which fills either a LOID array or
 * projection rows with their column descriptions. RPC_QRY_FETCH uses the same Result, so both
 * decode replies by the same layout rules.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Run a compiled query. For a cursor query the reply holds the first batch and the server keeps
 * the rest under the returned result id.
 */
public final class RPC_QRY_EXECUTE extends StreamedRPC {

    public static final int TYPE = 6;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_QRY_EXECUTE.class);
    private static final String LOGNAME = RPC_QRY_EXECUTE.class.getName();

    /**
     * Reused across calls; initialize clears it, so after a failed reply the getters give null or
     * 0 and the result id is -1.
     */
    private final Result _result = new Result();
    private boolean _utf8;

    public RPC_QRY_EXECUTE(SocketChannel sc) {
        super(sc);
    }

    /**
     * @param utf8 decode string columns of the reply as UTF-8
     */
    public void initialize(CompiledQuery query, short instanceLock, short classLock, int options,
            NetStatistics statistics, boolean utf8) {
        if (LOGGING) LOGGER.entering(LOGNAME, "initialize");
        initialize(statistics);
        if (_statistics != null) _statistics.entering(this);
        _result.clear();
        _utf8 = utf8;
        byte[] bytes = query.getBytes();
        // The payload wraps the query's own array instead of copying it into a reused buffer, so
        // _stream refers to that array after this call.
        _stream = ByteBuffer.wrap(bytes);
        initializeRequest(1, (short) 40, false, new int[]{options, bytes.length},
                new short[]{instanceLock, classLock, utf8 ? (short) 1 : (short) 0}, 0L);
        finalizeRequest(bytes.length);
        if (LOGGING) LOGGER.exiting(LOGNAME, "initialize");
    }

    @Override
    public final int complete() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "complete");
        Response r = initResponse();
        if (_error == 0) {
            _result.read(r, readVBlock(r), _utf8);
            if (_statistics != null) _statistics.update(NetStatistics.OBJ_RECEIVED, r.msgs4Bytes[1]);
            if (LOGGING) LOGGER.log(Level.FINER, "Result [{0}]: [{1}] rows, [{2}] columns",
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

    @Override
    public long[] getResultObjects() {
        return _result.objects;
    }

    @Override
    public int[] getColumnDescriptions() {
        // Returns the same array as getTypeIds.
        return _result.typeIds;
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
    public int[] getProperties() {
        return _result.properties;
    }

    @Override
    public int getNumOfColumns() {
        return _result.columns;
    }

    @Override
    public Object[] getProjectionResults() {
        return _result.rows;
    }

    @Override
    public int getResultId() {
        return _result.resultId;
    }

    /**
     * A query reply, shared with RPC_QRY_FETCH. Header M4 holds result id, rows and columns. With
     * no columns the V block holds one LOID per row. Otherwise it holds per column the type code,
     * repetition factor (1 scalar) and property, then the rows.
     */
    static final class Result {
        /**
         * -1 after clear; otherwise the first header field of the last decoded reply.
         */
        int resultId;
        int columns;
        long[] objects;
        int[] typeIds;
        int[] repFactors;
        int[] properties;
        Object[] rows;

        void clear() {
            resultId = -1;
            columns = 0;
            objects = null;
            typeIds = null;
            repFactors = null;
            properties = null;
            rows = null;
        }

        void read(Response r, ByteBuffer v, boolean utf8) throws IOException {
            clear();
            resultId = r.msgs4Bytes[0];
            int count = r.msgs4Bytes[1];
            columns = r.msgs4Bytes[2];
            // Each column description takes 12 bytes, so dividing the remaining bytes by 12 bounds
            // columns by the data present before any array is allocated.
            if (count < 0 || columns < 0 || columns > v.remaining() / 12) {
                throw new IOException("Invalid query reply [" + count + ", " + columns + "]");
            }
            // Object result: count LOIDs of 8 bytes each, while typeIds, repFactors, properties
            // and rows stay null.
            if (columns == 0) {
                if (count > v.remaining() / 8) {
                    throw new IOException("Invalid number of objects [" + count + "]");
                }
                objects = new long[count];
                for (int i = 0; i < count; i++) {
                    objects[i] = v.getLong();
                }
                return;
            }
            typeIds = new int[columns];
            repFactors = new int[columns];
            properties = new int[columns];
            for (int c = 0; c < columns; c++) {
                typeIds[c] = v.getInt();
                repFactors[c] = v.getInt();
                properties[c] = v.getInt();
            }
            rows = new Object[count];
            for (int i = 0; i < count; i++) {
                // A single array column makes the row the element array itself.
                rows[i] = columns == 1 && repFactors[0] != 1
                        ? ByteUtil.getProjectionField(v, typeIds[0], repFactors[0], properties[0], utf8)
                        : ByteUtil.getProjectionRow(v, typeIds, repFactors, properties, utf8);
            }
            // One scalar LOID column is a plain object result to the callers.
            if (columns == 1 && typeIds[0] == 10 && repFactors[0] == 1) {
                // In this case the row came from getProjectionRow, so the casts pick its only
                // value as a Long; rows stays filled too, so callers may use either form.
                objects = new long[count];
                for (int i = 0; i < count; i++) {
                    objects[i] = ((Long) ((Object[]) rows[i])[0]).longValue();
                }
            }
        }
    }
}
