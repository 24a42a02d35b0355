/*
 * Lists transactions known to the server, each with its id, flags, checkpoint and, in extended
 * mode, its Xid. send writes one request whose operation code and count depend on the extended
 * flag. receive reads the fixed reply, then a variable block of 32-byte records, and builds one
 * TransactionInfo per record. In extended mode the count and the Xid size value come from the
 * reply, and each non-empty Xid is fetched by its own read. The statistics bracket opens in the
 * constructor and closes at the end of receive.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.XAUtils;
import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.transaction.xa.Xid;

    /**
     * TR_INFO to OBE
     */
    public final class RPC_TR_INFO_Generic extends RPC {
        private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_INFO_Generic.class);
        private static final String LOGNAME = RPC_TR_INFO_Generic.class.getName();

        /**
         * Holds the requested count until receive; in extended mode, receive replaces it with the
         * count the server reports.
         */
        private int _count;
        /**
         * Taken from the second 4-byte value of the reply and passed to XAUtils.fromBytes for each
         * Xid.
         */
        private int xidLongSize;
        private final boolean extended;

        private TransactionInfo[] _info;

        public RPC_TR_INFO_Generic(SocketChannel sc, int count, boolean extended, NetStatistics statistics) {
            super(sc, statistics);

            if (LOGGING) LOGGER.entering(LOGNAME, "RPC_TR_INFO");

            if (_statistics != null) _statistics.entering(this);

            _count = count;
            this.extended = extended;

            if (LOGGING) LOGGER.exiting(LOGNAME, "RPC_TR_INFO");
        }

        public final void send() throws IOException {
            if (LOGGING) LOGGER.entering(LOGNAME, "send", _count);
            if (LOGGING) LOGGER.info("Sending request");

            long t0 = _statistics != null ? _statistics.time() : 0L;

            // Extended mode sends 0 as the count, and the reply then supplies the count that is
            // used; plain mode sends the caller's count.
            initializeRequest(2, extended ? (short) 0x9C : (short) 0x0F, false, new int[]{extended ? 0 : _count}, null, 0L);
            finalizeRequest();

            long m = writeAll(_enetmsg);

            if (_statistics != null) {
                _statistics.update(NetStatistics.NET_BYTES_WRITTEN, m);
                _statistics.updateTime(NetStatistics.NET_WRITE_TIME, t0);
            }
        }

        public final int receive() throws IOException {
            if (LOGGING) LOGGER.finest("Reading response from OBE");


            _enetmsg.clear();
            long t0 = _statistics != null ? _statistics.time() : 0L;

            long m = readAll(_enetmsg);

            if (_statistics != null) {
                _statistics.update(NetStatistics.NET_BYTES_READ, m);
                _statistics.updateTime(NetStatistics.NET_READ_TIME, t0);
            }

            Response r = initResponse();
            if (LOGGING) LOGGER.info("Received");

            if (_error == 0) {
                if (extended) _count = r.msgs4Bytes[0];

                xidLongSize = r.msgs4Bytes[1];

                if (r.numVBytes < 0) {
                    throw new IOException("Invalid response size [" + r.numVBytes + "]");
                }

                ByteBuffer bb = ByteUtil.allocate(r.numVBytes);

                t0 = _statistics != null ? _statistics.time() : 0L;
                m = readAll(bb);

                if (_statistics != null) {
                    _statistics.update(NetStatistics.NET_BYTES_READ, m);
                    _statistics.updateTime(NetStatistics.NET_READ_TIME, t0);
                }

                bb.flip();

                // Each record takes 32 bytes (8+4+4+8+4+4). So 100 bytes read allow at most 100/32
                // = 3 records, and a count of 4 throws; a negative count also throws.
                if (_count < 0 || _count > bb.remaining() / 32) {
                    throw new IOException("Invalid number of transactions [" + _count + "]");
                }

                _info = new TransactionInfo[_count];
                for (int i = 0; i < _count; i++) {
                    long transaction = bb.getLong();
                    int flags = bb.getInt();
                    int checkpoint = bb.getInt();
                    // The connection hash and the state size are read only to step past them;
                    // neither is kept.
                    long openConnectionHash = bb.getLong();
                    int xidSize = bb.getInt();
                    int trStateSize = bb.getInt();
                    Xid xid = null;

                    // Plain mode never reads Xid bytes, so xid stays null whatever xidSize says;
                    // an extended record with xidSize 0 also gets null.
                    if (extended && xidSize != 0) {
                        if (xidSize < 0) {
                            throw new IOException("Invalid xid size [" + xidSize + "]");
                        }
                        ByteBuffer xidBB = ByteUtil.allocate(xidSize);
                        // The Xid bytes come from a separate readAll into their own buffer, not
                        // from bb.
                        readAll(xidBB);
                        xidBB.flip();
                        xid = XAUtils.fromBytes(xidBB.array(), xidLongSize, transaction);
                    }

                    _info[i] = new TransactionInfo(transaction, flags, checkpoint, xid);
                }
            }

            if (_statistics != null) {
                _statistics.update(NetStatistics.NET_RPC, 1L);
                _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
                _statistics.exiting(this);
            }

            if (LOGGING) LOGGER.exiting(LOGNAME, "send", _error);

            return _error;
        }

        /**
         * Returns the internal array, not a copy; it is null until receive has succeeded.
         */
        public final TransactionInfo[] getInfo() {
            return _info;
        }

        /**
         * Immutable record of one listed transaction. xid is null unless the listing was extended
         * and the record carried Xid bytes.
         */
        public static class TransactionInfo {

            public final long transaction;
            public final int flags;
            public final int checkpoint;
            public final Xid xid;

            public TransactionInfo(long transaction, int flags, int checkpoint, Xid xid) {
                if (LOGGING) LOGGER.log(Level.INFO, "TransactionInfo: [{0}] [{1}] [{2}] [{3}] [{4}]",
                        new Object[]{DatastoreLoid.asString(transaction), flags, checkpoint});

                this.transaction = transaction;
                this.flags = flags;
                this.checkpoint = checkpoint;
                this.xid = xid;
            }

            public String toString() {
                return "[TxnId: " + DatastoreLoid.asString(transaction) + ", flags: " + flags + ", checkpoint: " + checkpoint + "]";
            }
        }
    }
