// Part of the stand-in for the database server, for tests and the example: answers the requests of one client connection.
package com.bralevo.stub.server;

import com.bralevo.stub.server.Store.Index;
import com.bralevo.stub.server.Store.Obj;
import com.bralevo.stub.server.Store.Txn;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One client connection of the stand-in server. Answers the requests that the client's RPC classes
 * (com.bralevo.odbms.net) write, strictly in order; requests after the connect run under the
 * monitor of the session's database.
 */
final class Session implements Runnable {

    static final int SM_E_KEY_NOT_FOUND = 1009, SM_E_NAME_EXISTS = 1049, SM_E_NO_SUCH_OBJECT = 1030,
            SM_E_SAMEKEYFOUND = 2995, SM_TR_EXISTS = 2921, SM_TR_NOTFOUND = 2923, SM_TR_WRONG_COUNT = 2930,
            SM_TR_ALREADY_ATTACHED = 2932, SM_DB_IS_READONLY = 2971, NET_INVREQ = 3007,
            OM_DB_NOT_STARTED = 4082, OM_REPLICA_SYN_DONE = 4237, UT_DB_NOT_FOUND = 7001;

    private final StandInServer server;
    private final Socket socket;
    private final Store portStore;
    Store db;
    String user = "", sessionName = "", host = "";
    int pid;
    private boolean readOnly;
    private Txn txn;
    private final Map<Integer, Query.Result> cursors = new HashMap<Integer, Query.Result>();
    private int nextCursor;

    /** {@code portStore} is the database of the back-end port that accepted the socket, or null. */
    Session(StandInServer server, Socket socket, Store portStore) {
        this.server = server;
        this.socket = socket;
        this.portStore = portStore;
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            Wire.Request req;
            while ((req = Wire.Request.read(in)) != null) {
                Wire.Reply reply = handle(req);
                reply.write(out, req);
                if (req.type == 0 || req.type == 2) {
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away; what it left open is cleaned up below
        } finally {
            close();
        }
    }

    /** Closes the socket, rolls back the active transaction and leaves the database. */
    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        leave();
    }

    /** Rolls back the active transaction and leaves the database. */
    private void leave() {
        Store s = db;
        if (s != null) {
            synchronized (s) {
                if (txn != null && txn.state == Txn.ACTIVE && txn.xid == null) {
                    s.end(txn);
                }
                for (Txn t : s.txns.values()) {
                    if (t.owner == this) {
                        t.owner = null;
                    }
                }
                s.sessions.remove(this);
            }
        }
    }

    private Wire.Reply handle(Wire.Request req) throws IOException {
        if (req.type == 0) {
            return lookup(req);
        }
        if (req.type == 1) {
            return connect(req);
        }
        if (db == null) {
            return error(NET_INVREQ);
        }
        synchronized (db) {
            return dispatch(req);
        }
    }

    private static Wire.Reply error(int code) {
        Wire.Reply r = new Wire.Reply();
        r.error = code;
        return r;
    }

    // ---- type 0 (database lookup or utility command) and type 1 (connect to the back end)

    private Wire.Reply lookup(Wire.Request req) throws IOException {
        ByteBuffer b = req.body;
        String database = req.string();
        req.string();
        req.string();
        b.position(Wire.pad4(b.position()));
        b.getInt();
        b.getInt();
        if (b.remaining() > 19) {
            b.position(b.position() + 19);
            return error(server.utility(database, req.string()));
        }
        Store s = server.store(database);
        if (s == null || !s.created) {
            return error(UT_DB_NOT_FOUND);
        }
        if (!s.running) {
            return error(OM_DB_NOT_STARTED);
        }
        return new Wire.Reply().m2((short) s.backEnd.getLocalPort());
    }

    private Wire.Reply connect(Wire.Request req) {
        Store s = portStore != null ? portStore : server.firstRunning();
        if (s == null || !s.running) {
            return error(OM_DB_NOT_STARTED);
        }
        ByteBuffer b = req.body;
        user = req.string();
        b.getInt();
        int ip = socket.getLocalAddress() instanceof Inet6Address ? 16 : 4;
        b.position(b.position() + 2 * ip + 4 + 16);
        sessionName = req.string();
        host = req.string();
        pid = req.a4(2);
        readOnly = (req.a4(3) & 2) == 0;
        Wire.Reply r = new Wire.Reply().m2(s.dbid).m4(3, 1, 1, 0, 0, 805, 1, s.schemaVersion);
        synchronized (s) {
            db = s;
            s.sessions.add(this);
            if (req.a4(4) > 0) {
                r.body.i8(s.reserve(req.a4(4)));
            }
        }
        return r;
    }

    // ---- everything after the connect

    private Wire.Reply dispatch(Wire.Request req) {
        Wire.Reply r = new Wire.Reply();
        switch (req.type) {
            case 2: // DISCON, answered once the session has left the database
                leave();
                txn = null;
                return r;
            case 30: // UID_NEW
                r.loid = db.reserve(req.a4(0));
                return r;
            case 86: // TR_BEGIN
            case 87: // TR_BEGLOG
                return begin(req, r);
            case 88: // TR_COMMIT
            case 90: // TR_ROLLBACK
            case 9: // TR_COMMIT1
            case 11: // TR_COMLOG
            case 16: // TR_PARTCNT
            case 14: // TR_GETINFO
            case 157: // TR_ATTACH_XID
            case 158: // TR_DETACH_XID
                return transaction(req, r);
            case 89: // TR_DONELOG: the log of a finished transaction is gone with it
            case 109: // TR_DONE_RECOVERY
            case 111: // TR_GETCOORD: no coordinator logs to recover, so no V block
            case 112: // REQUEST_POLLING
            case 115: // UT_TEST
                return r;
            case 20: // TR_COUNT
                return r.m4(pending(false).size());
            case 15: // TR_INFO
            case 156: // TR_INFO extended (prepared XA branches)
                return info(req, r);
            case 3: // OBJ_RD
                return read(req, r);
            case 4: // OBJ_WRITE
            case 6: // OBJ_DELETE
            case 8: // OBJ_GWRITE (op 3 only checks timestamps)
                return readOnly && !(req.type == 8 && req.a2(0) == 3) ? error(SM_DB_IS_READONLY) : write(req, r);
            case 5: // OBJ_LOCK
                return db.get(txn, req.loid) == null ? error(SM_E_NO_SUCH_OBJECT)
                        : refused(req.loid, req.a2(0)) ? error(SM_LOCK_TIMEDOUT)
                        : r.m2((short) lock(req.loid, req.a2(0)));
            case 7: // OBJ_GREAD
                return groupRead(req, r);
            case 10: // OBJ_GLOCK
                if (refused(req.stream.duplicate(), req.a4(0), false, req.a2(0))) {
                    return error(SM_LOCK_TIMEDOUT);
                }
                r.v();
                for (int i = 0; i < req.a4(0); i++) {
                    long loid = req.stream.getLong();
                    r.v.i2(db.get(txn, loid) == null ? 0 : lock(loid, req.a2(0)));
                }
                return r;
            case 31: // SCH_GETCLS
            case 32: // SCH_INSCLS
            case 33: // SCH_DELCLS
            case 34: // SCH_CRTIDX
            case 35: // SCH_REMIDX
            case 170: // UT_GENERIC (index create, delete, list)
                return schema(req, r);
            case 40: // QRY_EXECUTE
            case 41: // QRY_FETCH
            case 42: // QRY_CLOSE
                return query(req, r);
            case 160: // ACTIVITY_INFO
                return activity(req, r);
            case 161: // SET_DB_PARAMETER
                db.parameters.put(req.string(), req.string());
                return r;
            case 163: // GET_DBSTATUS
                Store s = server.store(req.string());
                return s == null || !s.created ? error(UT_DB_NOT_FOUND) : s.running ? r : error(OM_DB_NOT_STARTED);
            case 183: // SET_SESSION_NAME
                sessionName = req.string();
                return r;
            default:
                return error(NET_INVREQ);
        }
    }

    // ---- transactions

    private Wire.Reply begin(Wire.Request req, Wire.Reply r) {
        ByteBuffer b = req.body;
        b.getLong();
        String name = req.string();
        req.string();
        b.getLong();
        b.get();
        if (db.txns.containsKey(req.loid)) {
            return error(SM_TR_EXISTS).m4(0);
        }
        if (txn != null && txn.state == Txn.ACTIVE && txn.xid == null) {
            db.end(txn);
        }
        txn = new Txn(req.loid, name);
        txn.owner = this;
        txn.checkpoint = req.a2(1);
        if (req.a4(1) > 0) {
            txn.xid = new byte[req.a4(1)];
            b.get(txn.xid);
        }
        db.txns.put(txn.id, txn);
        return r.m2((short) (req.type == 87 && !pending(false).isEmpty() ? 1 : 0)).m4(db.schemaVersion);
    }

    private Wire.Reply transaction(Wire.Request req, Wire.Reply r) {
        Txn t = db.txns.get(req.loid);
        if (t == null) {
            return error(SM_TR_NOTFOUND);
        }
        switch (req.type) {
            case 88:
                db.commit(t);
                break;
            case 90:
                db.end(t);
                break;
            case 9:
                t.state = Txn.PREPARED;
                break;
            case 11:
                t.participants = new String[req.a4(0)];
                for (int i = 0; i < t.participants.length; i++) {
                    byte[] name = new byte[256];
                    req.stream.get(name);
                    t.participants[i] = Wire.string(ByteBuffer.wrap(name));
                }
                t.state = Txn.PREPARED;
                break;
            case 16:
                return r.m4(t.participants.length);
            case 14:
                r.v();
                for (int i = 0; i < req.a4(0); i++) {
                    r.v.str(i < t.participants.length ? t.participants[i] : "", 256);
                }
                return r;
            case 157:
                if (t.owner != null && t.owner != this && t.owner.txn == t && (req.a4(0) & 0x800) == 0) {
                    return error(SM_TR_ALREADY_ATTACHED);
                }
                t.owner = this;
                txn = t;
                return r;
            default: // 158
                t.owner = null;
                break;
        }
        if (txn == t) {
            txn = null;
        }
        return r;
    }

    /** Prepared transactions nobody is attached to: XA branches, or in-doubt 2PC transactions. */
    private List<Txn> pending(boolean xa) {
        List<Txn> list = new ArrayList<Txn>();
        for (Txn t : db.txns.values()) {
            if (t.state == Txn.PREPARED && (t.xid != null) == xa && (xa || t.owner == null)) {
                list.add(t);
            }
        }
        return list;
    }

    private Wire.Reply info(Wire.Request req, Wire.Reply r) {
        boolean extended = req.type == 156;
        List<Txn> list = pending(extended);
        if (!extended && req.a4(0) != list.size()) {
            return error(SM_TR_WRONG_COUNT);
        }
        r.m4(list.size(), 4).v();
        for (Txn t : list) {
            int xidSize = extended ? t.xid.length : 0;
            // flags: 2 = prepared in phase 1, so undecided and rolled back with its commit log's
            // participants; 0x10 = an XA branch, which its transaction manager decides
            r.v.i8(t.id).i4(extended ? 0x12 : 2).i4(t.checkpoint).i8(0).i4(xidSize).i4(0);
            if (xidSize > 0) {
                r.tail.raw(t.xid);
            }
        }
        return r;
    }

    private int lock(long loid, int mode) {
        if (txn != null && mode > 0) {
            Integer held = txn.locks.get(loid);
            txn.locks.put(loid, held == null ? mode : Math.max(held, mode));
        }
        return mode;
    }

    /** Error for a lock that conflicts with another transaction's lock (lock wait timed out); write lock mode. */
    static final int SM_LOCK_TIMEDOUT = 2903, WLOCK = 3;

    /**
     * True if another transaction holds a lock on {@code loid} that conflicts with {@code mode}:
     * a read lock with a write lock, a write lock with any lock. Locks go with their transaction.
     */
    private boolean refused(long loid, int mode) {
        for (Txn t : db.txns.values()) {
            Integer held = t == txn || txn == null || mode <= 0 ? null : t.locks.get(loid);
            if (held != null && Math.max(held, mode) >= WLOCK) {
                return true;
            }
        }
        return false;
    }

    /** {@link #refused(long, int)} for any of {@code count} LOIDs, or object records, read from {@code b}. */
    private boolean refused(ByteBuffer b, int count, boolean records, int mode) {
        for (int i = 0; i < count; i++) {
            long loid = b.getLong();
            if (records) {
                b.position(b.position() + 16);
                int n = b.getInt();
                b.position(b.position() + n);
            }
            if (refused(loid, mode)) {
                return true;
            }
        }
        return false;
    }

    // ---- objects (record: long loid, long class, int timestamp, short flags, short lock, int n, data)

    private void record(Wire.Bytes out, Obj o, int lock) {
        out.i8(o.loid).i8(o.classLoid).i4(o.timestamp).i2(o.flags).i2(lock).i4(o.data.length).raw(o.data);
    }

    private Wire.Reply read(Wire.Request req, Wire.Reply r) {
        Obj o = db.get(txn, req.loid);
        if (o == null) {
            return error(SM_E_NO_SUCH_OBJECT);
        }
        if (refused(o.loid, req.a2(0))) {
            return error(SM_LOCK_TIMEDOUT);
        }
        record(r.v(), o, lock(o.loid, req.a2(0)));
        return r;
    }

    private Wire.Reply groupRead(Wire.Request req, Wire.Reply r) {
        if (refused(req.stream.duplicate(), req.a4(0), false, req.a2(0))) {
            return error(SM_LOCK_TIMEDOUT);
        }
        Wire.Bytes missing = new Wire.Bytes();
        int found = 0;
        r.v();
        for (int i = 0; i < req.a4(0); i++) {
            long loid = req.stream.getLong();
            Obj o = db.get(txn, loid);
            if (o == null) {
                missing.i8(loid);
            } else {
                record(r.v, o, lock(loid, req.a2(0)));
                found++;
            }
        }
        r.v.raw(missing.toByteArray());
        return r.m4(found, missing.size() / 8);
    }

    private Wire.Reply write(Wire.Request req, Wire.Reply r) {
        if (req.type == 4 && req.stream.getLong(8) == Store.REPOBJ && server.synchronizePartner(db)) {
            return error(OM_REPLICA_SYN_DONE);
        }
        if (req.type == 6) {
            if (db.get(txn, req.loid) == null) {
                return error(SM_E_NO_SUCH_OBJECT);
            }
            db.delete(txn, req.loid);
            return r;
        }
        int count = req.type == 4 ? 1 : req.a4(0);
        int op = req.type == 4 ? 0 : req.a2(0);
        if (op != 0 && refused(req.stream.duplicate(), count, true, req.a2(1))) {
            return error(SM_LOCK_TIMEDOUT);
        }
        Wire.Bytes failed = new Wire.Bytes(), notFound = new Wire.Bytes(), unique = new Wire.Bytes();
        ByteBuffer b = req.stream;
        for (int i = 0; i < count; i++) {
            long loid = b.getLong(), cls = b.getLong();
            int ts = b.getInt();
            short flags = b.getShort();
            b.getShort();
            byte[] data = new byte[b.getInt()];
            b.get(data);
            Obj cur = db.get(txn, loid);
            boolean delete = op == 2 || (op != 3 && (flags & Store.FLAG_DELETED) != 0);
            boolean stamped = (flags & Store.FLAG_TIMESTAMPED) != 0 && cur != null;
            if (op == 0 && delete) {
                db.delete(txn, loid);
            } else if (op == 0) {
                db.put(txn, new Obj(loid, cls, ts, flags, data));
            } else if (cur == null && (delete || op == 3 || (flags & Store.FLAG_NEW) == 0)) {
                notFound.i8(loid);
            } else if (op == 3) {
                if (ts != cur.timestamp) {
                    failed.i8(loid);
                } else {
                    lock(loid, req.a2(1));
                }
            } else if (delete) {
                if (stamped && ts != cur.timestamp) {
                    failed.i8(loid);
                } else {
                    db.delete(txn, loid);
                }
            } else if (cur != null && ((flags & Store.FLAG_NEW) != 0 || (stamped && ts != cur.timestamp + 1))) {
                failed.i8(loid);
            } else {
                Obj o = new Obj(loid, cls, ts, flags, data);
                if (db.violatesUnique(txn, o)) {
                    unique.i8(loid);
                } else {
                    db.put(txn, o);
                    lock(loid, req.a2(1));
                }
            }
        }
        if (op == 0) {
            return r;
        }
        r.v().raw(failed.toByteArray()).raw(notFound.toByteArray()).raw(unique.toByteArray());
        return r.m4(failed.size() / 8, notFound.size() / 8, unique.size() / 8);
    }

    // ---- class directory and indexes

    private Wire.Reply schema(Wire.Request req, Wire.Reply r) {
        if (req.type == 170) {
            return index(req, r);
        }
        String name = req.string();
        Long known = db.className(txn, name);
        switch (req.type) {
            case 31:
                if (known == null) {
                    return error(SM_E_KEY_NOT_FOUND);
                }
                r.loid = known;
                return r;
            case 32:
                if (known != null && known != req.loid) {
                    return error(SM_E_NAME_EXISTS);
                }
                db.className(txn, name, req.loid);
                return r;
            case 33:
                if (known == null) {
                    return error(SM_E_KEY_NOT_FOUND);
                }
                db.className(txn, name, 0);
                return r;
            default: // 34, 35: single-field index by field name
                Index x = new Index();
                x.classLoid = req.loid;
                x.mask = req.a4(0);
                x.fieldNames = new String[]{name};
                x.fieldLoids = new long[]{0};
                return req.type == 34 ? addIndex(x, r) : db.removeIndex(x) ? r : error(SM_E_KEY_NOT_FOUND);
        }
    }

    private Wire.Reply addIndex(Index x, Wire.Reply r) {
        if (x.unique() && db.hasDuplicates(txn, x)) {
            return error(SM_E_SAMEKEYFOUND);
        }
        if (x.name != null) {
            db.removeIndex(x);
        }
        db.indexes.add(x);
        return r;
    }

    private Wire.Reply index(Wire.Request req, Wire.Reply r) {
        ByteBuffer b = req.stream;
        switch (req.a4(0)) {
            case 23:
                r.v();
                return addIndex(Index.parse(b, true), r);
            case 24:
                r.v();
                return db.removeIndex(Index.parse(b, true)) ? r : error(SM_E_KEY_NOT_FOUND);
            case 25:
                long cls = b.getLong();
                Wire.Bytes list = new Wire.Bytes();
                int n = 0;
                for (Index x : db.indexes) {
                    if (cls == 0 || x.classLoid == cls) {
                        x.write(list, true);
                        n++;
                    }
                }
                r.v().i4(n).raw(list.toByteArray());
                return r;
            default:
                return error(NET_INVREQ);
        }
    }

    // ---- queries and cursors

    private Wire.Reply query(Wire.Request req, Wire.Reply r) {
        Query.Result result;
        int id, skip = 0, batch;
        switch (req.type) {
            case 40:
                try {
                    Query q = Query.parse(req.stream);
                    result = q.run(db, txn);
                    batch = q.cursor ? q.batchSize : 0;
                    id = q.cursor ? nextCursor++ : -1;
                } catch (RuntimeException e) {
                    return error(NET_INVREQ);
                }
                for (long loid : result.loids) {
                    if (refused(loid, req.a2(0))) {
                        return error(SM_LOCK_TIMEDOUT);
                    }
                }
                for (long loid : result.loids) {
                    lock(loid, req.a2(0));
                }
                if (id >= 0) {
                    cursors.put(id, result);
                }
                break;
            case 41:
                id = req.a4(0);
                skip = req.a4(1);
                batch = req.a4(2);
                result = cursors.get(id);
                if (result == null) {
                    return error(SM_E_KEY_NOT_FOUND);
                }
                break;
            default:
                return cursors.remove(req.a4(0)) == null ? error(SM_E_KEY_NOT_FOUND) : r;
        }
        int end = batch > 0 ? Math.min(result.rows.size(), skip + batch) : result.rows.size();
        int from = Math.min(skip, end);
        r.m4(id, end - from, result.types.length).v();
        for (int i = 0; i < result.types.length; i++) {
            r.v.i4(result.types[i]).i4(result.reps[i]).i4(0);
        }
        for (byte[] row : result.rows.subList(from, end)) {
            r.v.raw(row);
        }
        return r;
    }

    // ---- activity

    private Wire.Reply activity(Wire.Request req, Wire.Reply r) {
        String only = req.string();
        Wire.Bytes locks = new Wire.Bytes(), txns = new Wire.Bytes(), conns = new Wire.Bytes();
        int nLocks = 0, nTxns = 0, nConns = 0;
        for (Txn t : db.txns.values()) {
            String owner = t.owner == null ? "" : t.owner.sessionName;
            if (only.length() > 0 && !only.equals(owner)) {
                continue;
            }
            for (Map.Entry<Long, Integer> l : t.locks.entrySet()) {
                locks.i8(l.getKey()).i8(t.id).i4(l.getValue());
                nLocks++;
            }
            txns.i8(t.id).i4(t.state).str(t.name).str(owner);
            nTxns++;
        }
        for (Session s : db.sessions) {
            if (only.length() == 0 || only.equals(s.sessionName)) {
                conns.i4(s.pid).str(s.user).str(s.sessionName).str(s.host);
                nConns++;
            }
        }
        r.v().raw(locks.toByteArray()).raw(txns.toByteArray()).raw(conns.toByteArray());
        return r.m4(nLocks, nTxns, nConns);
    }
}
