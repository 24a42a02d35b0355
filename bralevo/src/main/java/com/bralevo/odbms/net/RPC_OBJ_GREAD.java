/*
 * Builds a group-read request from the LOIDs of the given objects and, on a successful reply,
 * decodes the returned records into those same objects. initialize packs one 8-byte LOID per
 * object into the reused _stream buffer. It sends the count and buffer size as 4-byte arguments
 * and the lock type and options as 2-byte arguments. complete must follow; it reads the reply
 * header and V block and matches each record back by LOID. Every input object sharing a LOID
 * receives the same record, and the objects no record reached are kept for getObjectsNotFound.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read a group of objects. Found objects are filled in place; the others are reported by
 * getObjectsNotFound.
 */
public final class RPC_OBJ_GREAD extends StreamedRPC {

    public static final int TYPE = 2;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_OBJ_GREAD.class);
    private static final String LOGNAME = RPC_OBJ_GREAD.class.getName();

    /**
     * Set by initialize and read by complete; its order is the order of the LOIDs in the request.
     */
    private NetObject[] _objects;
    /**
     * Null until a reply with error 0 has been decoded; initialize resets it so a reused instance
     * does not report the previous call's objects.
     */
    private Set<NetObject> _notFound;

    public RPC_OBJ_GREAD(SocketChannel sc) {
        super(sc);
    }

    public void initialize(NetObject[] objects, short lockType, short options, int bufferSize,
            NetStatistics statistics) {
        if (LOGGING) LOGGER.entering(LOGNAME, "initialize");
        initialize(statistics);
        if (_statistics != null) _statistics.entering(this);
        _objects = objects;
        _notFound = null;
        // Eight bytes per LOID: 3 objects need at least 24 bytes, and a large enough buffer from
        // an earlier call is cleared and reused instead of reallocated.
        if (_stream == null || _stream.capacity() < objects.length * 8) {
            _stream = ByteUtil.allocate(objects.length * 8);
        } else {
            _stream.clear();
        }
        for (int i = 0; i < objects.length; i++) {
            _stream.putLong(objects[i].getLOID());
        }
        // Flip sets the limit to the written LOIDs, so remaining() below equals objects.length * 8
        // and gives the payload length.
        _stream.flip();
        initializeRequest(1, (short) 7, false, new int[]{objects.length, bufferSize},
                new short[]{lockType, options}, 0L);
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
            // Several objects may stand for the same LOID; each of them gets the record.
            Map<Long, List<NetObject>> byLoid = new HashMap<Long, List<NetObject>>();
            for (int i = 0; i < _objects.length; i++) {
                Long key = new Long(_objects[i].getLOID());
                List<NetObject> list = byLoid.get(key);
                if (list == null) {
                    list = new ArrayList<NetObject>(1);
                    byLoid.put(key, list);
                }
                list.add(_objects[i]);
            }
            Set<NetObject> filled = new HashSet<NetObject>();
            // The first 4-byte header field holds how many records the V block carries; each
            // record starts with its LOID.
            int found = r.msgs4Bytes[0];
            for (int i = 0; i < found; i++) {
                long loid = v.getLong();
                // Remembered so that every object sharing this LOID reads the record from its
                // start; the position left by the last readFrom is where the next record's LOID is
                // read.
                int start = v.position();
                List<NetObject> list = byLoid.get(new Long(loid));
                if (list == null) {
                    // A LOID that was not requested cannot be matched, so the read stops here,
                    // before _notFound is set.
                    throw new IOException("Unexpected object in reply");
                }
                for (NetObject obj : list) {
                    v.position(start);
                    obj.readFrom(v);
                    filled.add(obj);
                }
            }
            if (_statistics != null) _statistics.update(NetStatistics.OBJ_RECEIVED, found);
            // Every input object that no record filled lands here; with 0 found that is all of
            // them.
            _notFound = new HashSet<NetObject>();
            for (int i = 0; i < _objects.length; i++) {
                if (!filled.contains(_objects[i])) {
                    _notFound.add(_objects[i]);
                }
            }
            if (LOGGING) LOGGER.log(Level.FINER, "[{0}] objects found, [{1}] not found",
                    new Object[]{new Integer(found), new Integer(_notFound.size())});
        }
        if (_statistics != null) {
            _statistics.update(NetStatistics.NET_RPC, 1L);
            _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        return _error;
    }

    /**
     * Never null after a successful reply.
     */
    @Override
    public Set<NetObject> getObjectsNotFound() {
        return _notFound;
    }
}
