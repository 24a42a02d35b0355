/*
 * Sends one request that carries a transaction id and a checkpoint, and reads a count back from
 * the reply header. The constructor stores the arguments and enters statistics. send() builds the
 * request and writes it. receive() reads the reply into the same buffer, interprets it, records
 * the read and whole-call totals, and exits the statistics entered in the constructor. Each
 * instance should therefore see one send() followed by one receive().
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

    /**
     * PARTCNT to OBE
     *
     */
    public final class RPC_TR_PARTCNT extends RPC {
        private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_PARTCNT.class);
        private static final String LOGNAME = RPC_TR_PARTCNT.class.getName();

        private final long _transaction;
        private final int _checkpoint;
        /**
         * 0 until a successful receive(), which sets it from the first 4-byte header field.
         */
        private int _count;


        /**
         * transaction and checkpoint are only stored here; they are used once send() builds the
         * request.
         */
        public RPC_TR_PARTCNT(SocketChannel sc, long transaction, int checkpoint, NetStatistics statistics) {
            super(sc, statistics);

            if (LOGGING) LOGGER.entering(LOGNAME, "RPC_TR_PARTCNT",
                    new Object[] {DatastoreLoid.asString(transaction), checkpoint});

            // Statistics entered here are exited only at the end of receive(), so a send() without
            // a later receive() leaves them open.
            if (_statistics != null) _statistics.entering(this);

            _transaction = transaction;
            _checkpoint = checkpoint;

            if (LOGGING) LOGGER.exiting(LOGNAME, "RPC_TR_PARTCNT");
        }

        public final void send() throws IOException {
            if (LOGGING) LOGGER.entering(LOGNAME, "send",
                    new Object[] {DatastoreLoid.asString(_transaction), _checkpoint});
            if (LOGGING) LOGGER.info("Sending request");

            // Taken before the request is built, so the recorded write time covers building as
            // well as writing.
            long t0 = _statistics != null ? _statistics.time() : 0L;

            // The request always carries the int 1, and only the low 16 bits of the checkpoint;
            // 65537 goes out as 1.
            initializeRequest(1, (short) 16, false, new int[] {1}, new short[] {(short)_checkpoint}, _transaction);
            finalizeRequest();


            long m = writeAll(_enetmsg);

            if (_statistics != null) {
                _statistics.update(NetStatistics.NET_BYTES_WRITTEN, m);
                _statistics.updateTime(NetStatistics.NET_WRITE_TIME, t0);
            }
        }

        public final int receive() throws IOException {
            if (LOGGING) LOGGER.finest("Reading response from OBE");

            // Cleared so the reply header is read into the buffer from its start rather than after
            // the request bytes.
            _enetmsg.clear();
            long t0 = _statistics != null ? _statistics.time() : 0L;
            long m = readAll(_enetmsg);

            if (_statistics != null) {
                _statistics.update(NetStatistics.NET_BYTES_READ, m);
                _statistics.updateTime(NetStatistics.NET_READ_TIME, t0);
            }

            Response r = initResponse();
            if (LOGGING) LOGGER.info("Received response");

            // When _error is nonzero, _count keeps its previous value (0 if never set).
            if (_error == 0) {
                // The count comes from the header itself; no second readAll follows for this
                // reply.
                _count = r.msgs4Bytes[0];
                if (LOGGING) LOGGER.log(Level.INFO, "Participant count is [{0}]", _count);
            }

            // These totals are updated even when _error is nonzero, so failed calls still count as
            // RPCs.
            if (_statistics != null) {
                _statistics.update(NetStatistics.NET_RPC, 1L);
                _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
                _statistics.exiting(this);
            }

            if (LOGGING) LOGGER.exiting(LOGNAME, "send", _error);

            return _error;
        }

        /**
         * Meaningful only after receive() returned 0.
         */
        public final int getCount() {
            return _count;
        }
    }
