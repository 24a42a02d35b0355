/*
 * Asks the server for the participants of one transaction at a given checkpoint and returns their
 * names. The constructor keeps the transaction id, checkpoint and expected count, and opens the
 * statistics bracket. send encodes these in one request. receive reads the fixed reply; if it
 * carries no error, receive reads a second block of the size the reply states and decodes exactly
 * count names from it. send must be called before receive.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

    /**
     * GETINFO to OBE
     *
     */
    public final class RPC_TR_GETINFO extends RPC {
        private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_GETINFO.class);
        private static final String LOGNAME = RPC_TR_GETINFO.class.getName();

        private final long _transaction;
        private final int _count;
        private final int _checkpoint;
        /**
         * Null until receive succeeds; its length comes from the count given to the constructor,
         * not from anything in the reply.
         */
        private String[] _participants;

        public RPC_TR_GETINFO(SocketChannel sc, long transaction, int checkpoint, int count, NetStatistics statistics) {
            super(sc, statistics);

            if (LOGGING) LOGGER.entering(LOGNAME, "RPC_TR_GETINFO",
                        new Object[]{DatastoreLoid.asString(transaction), checkpoint, count});

            if (_statistics != null) _statistics.entering(this);

            _transaction = transaction;
            _checkpoint = checkpoint;
            _count = count;

            if (LOGGING) LOGGER.exiting(LOGNAME, "RPC_TR_GETINFO");
        }

        public final void send() throws IOException {
            if (LOGGING) LOGGER.entering(LOGNAME, "send");
            if (LOGGING) LOGGER.info("Sending request");

            long t0 = _statistics != null ? _statistics.time() : 0L;

            // The count travels as the one int argument and the transaction id as the final long.
            // The checkpoint is narrowed to short, so 70000 is sent as 4464.
            initializeRequest(2, (short) 14, false, new int[] {_count}, new short[] {(short)_checkpoint }, _transaction);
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
            if (LOGGING) LOGGER.info("Received response");

            if (_error == 0) {
                // A negative variable size is refused with an IOException before any buffer is
                // made.
                if (r.numVBytes < 0) {
                    throw new IOException("Invalid response size [" + r.numVBytes + "]");
                }
                ByteBuffer bb = ByteUtil.allocate(r.numVBytes);

                t0 = _statistics != null ? _statistics.time() : 0L;
                // This second read is added to the statistics like the first, so NET_BYTES_READ
                // covers both the fixed reply and the name block.
                m = readAll(bb);

                if (_statistics != null) {
                    _statistics.update(NetStatistics.NET_BYTES_READ, m);
                    _statistics.updateTime(NetStatistics.NET_READ_TIME, t0);
                }

                bb.flip();

                _participants = new String[_count];
                for (int i = 0; i < _participants.length; i++) {
                    // Each name is read in turn from the one buffer, with the same 256 argument
                    // for every entry.
                    _participants[i] = ByteUtil.getString(bb, 256, false);
                    if (LOGGING) LOGGER.log(Level.INFO, "Got participant [{0}]", _participants[i]);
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
         * Returns the internal array, not a copy; it is null if receive has not yet succeeded.
         */
        public final String[] getParticipants() {
            return _participants;
        }
    }
