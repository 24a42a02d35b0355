// Part of the stand-in for the database server, for tests and the example: one in-memory database: objects, class directory, indexes, transactions.
package com.bralevo.stub.server;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One in-memory database of the stand-in server: committed objects, the class name directory,
 * indexes, open transactions and LOID allocation. Callers hold the store's monitor while they use
 * it; each transaction keeps its own writes until commit, so other sessions see committed state.
 */
final class Store {

    /** Class LOID of the system "class" objects (class records). */
    static final long CLASS = 1;
    static final int FLAG_NEW = 1, FLAG_DELETED = 2, FLAG_SCHEMA = 4, FLAG_TIMESTAMPED = 8;
    /**
     * Class LOID of the server class o_repobj, the replication log a client writes while one server of
     * a pair is down; its attributes follow it (LOIDs below 1024 are never handed out).
     */
    static final long REPOBJ = 90;
    private static final String[] REPOBJ_ATTRS = {"rep_trId", "rep_repId", "rep_actionList", "rep_objList",
            "rep_indexAttrList", "rep_indexTypeList"};

    final short dbid;
    final Map<String, String> parameters = new HashMap<String, String>();
    final Set<String> users = new HashSet<String>();
    final Set<Session> sessions = new HashSet<Session>();
    volatile boolean created, running;
    /** Number of committed transactions that changed the schema; connect and begin replies carry it. */
    volatile int schemaVersion;
    volatile ServerSocket backEnd;

    private final TreeMap<Long, Obj> objects = new TreeMap<Long, Obj>();
    private final Map<String, Long> classNames = new HashMap<String, Long>();
    final List<Index> indexes = new ArrayList<Index>();
    final Map<Long, Txn> txns = new LinkedHashMap<Long, Txn>();
    private long counter = 1024;

    Store(short dbid) {
        this.dbid = dbid;
    }

    /** Drops all data, as a fresh createdb leaves it. */
    void initialize() {
        objects.clear();
        classNames.clear();
        indexes.clear();
        txns.clear();
        parameters.clear();
        schemaVersion = 0;
        defineRepObj();
        created = true;
    }

    /**
     * Defines o_repobj as the client reads class and attribute records: two 8-byte arrays of o_u1b
     * (LOID 9), then four byte lists (repfactor -1, stored as offset and length).
     */
    private void defineRepObj() {
        long[] attrs = new long[REPOBJ_ATTRS.length];
        for (int i = 0; i < attrs.length; i++) {
            attrs[i] = REPOBJ + 1 + i;
            boolean list = i >= 2;
            ByteBuffer a = record(76, REPOBJ_ATTRS[i], 0);
            a.putLong(8, attrs[i]).putLong(16, REPOBJ).putLong(24, 9).putInt(32, list ? -1 : 8)
                    .putInt(36, 8).putInt(40, 8).putInt(52, 0x200).putInt(56, 8 * i);
            objects.put(attrs[i], new Obj(attrs[i], 2, 0, (short) FLAG_SCHEMA, a.array()));
        }
        ByteBuffer c = record(100, "o_repobj", 8 * attrs.length);
        c.putInt(24, attrs.length).putInt(28, 100 + "o_repobj".length() + 1).putInt(32, 8 * attrs.length)
                .putInt(56, 48).putInt(60, 48).putInt(68, -1).putInt(72, -1).putLong(92, -1);
        for (int i = 0; i < attrs.length; i++) {
            c.putLong(c.getInt(28) + 8 * i, attrs[i]);
        }
        objects.put(REPOBJ, new Obj(REPOBJ, CLASS, 0, (short) FLAG_SCHEMA, c.array()));
        classNames.put("o_repobj", REPOBJ);
    }

    /** A schema record image of {@code fixed} bytes with its name after them and room for {@code extra}. */
    private static ByteBuffer record(int fixed, String name, int extra) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = Wire.image(new byte[fixed + n.length + 1 + extra]);
        b.putInt(0, fixed).putInt(4, n.length + 1);
        System.arraycopy(n, 0, b.array(), fixed, n.length);
        return b;
    }

    /** First of {@code n} fresh LOIDs, all carrying this database's id in the top 16 bits. */
    long reserve(int n) {
        long first = ((long) dbid << 48) | counter;
        counter += Math.max(n, 1);
        return first;
    }

    /** A stored object; images are never changed in place. */
    static final class Obj {
        final long loid, classLoid;
        final int timestamp;
        final short flags;
        final byte[] data;

        Obj(long loid, long classLoid, int timestamp, short flags, byte[] data) {
            this.loid = loid;
            this.classLoid = classLoid;
            this.timestamp = timestamp;
            this.flags = (short) (flags & (FLAG_SCHEMA | FLAG_TIMESTAMPED));
            this.data = data;
        }
    }

    /** A transaction: private writes, directory changes, locks and its two-phase state. */
    static final class Txn {
        static final int ACTIVE = 1, PREPARED = 2;
        final long id;
        final String name;
        final Map<Long, Obj> writes = new LinkedHashMap<Long, Obj>();
        final Map<String, Long> names = new HashMap<String, Long>();
        final Map<Long, Integer> locks = new LinkedHashMap<Long, Integer>();
        String[] participants = new String[0];
        byte[] xid;
        int state = ACTIVE;
        int checkpoint;
        Session owner;

        Txn(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    // ---- object view: committed state overlaid with the transaction's own writes

    Obj get(Txn t, long loid) {
        if (t != null && t.writes.containsKey(loid)) {
            return t.writes.get(loid);
        }
        return objects.get(loid);
    }

    void put(Txn t, Obj o) {
        if (t != null) {
            t.writes.put(o.loid, o);
        } else {
            objects.put(o.loid, o);
        }
    }

    void delete(Txn t, long loid) {
        if (t != null) {
            t.writes.put(loid, null);
        } else {
            objects.remove(loid);
        }
    }

    /** All objects visible to {@code t}, in LOID order. */
    Collection<Obj> all(Txn t) {
        if (t == null || t.writes.isEmpty()) {
            return new ArrayList<Obj>(objects.values());
        }
        TreeMap<Long, Obj> view = new TreeMap<Long, Obj>(objects);
        for (Map.Entry<Long, Obj> e : t.writes.entrySet()) {
            if (e.getValue() == null) {
                view.remove(e.getKey());
            } else {
                view.put(e.getKey(), e.getValue());
            }
        }
        return view.values();
    }

    int size() {
        return objects.size();
    }

    Map<String, Long> classNames() {
        return new HashMap<String, Long>(classNames);
    }

    Long className(Txn t, String className) {
        Long loid = t != null && t.names.containsKey(className) ? t.names.get(className) : classNames.get(className);
        return loid == null || loid == 0 ? null : loid;
    }

    void className(Txn t, String className, long loid) {
        if (t != null) {
            t.names.put(className, loid);
        } else if (loid == 0) {
            classNames.remove(className);
        } else {
            classNames.put(className, loid);
        }
    }

    void commit(Txn t) {
        boolean schema = !t.names.isEmpty();
        Map<Long, Obj> evolved = new HashMap<Long, Obj>();
        for (Obj o : objects.values()) {
            Obj now = t.writes.get(o.classLoid), was = objects.get(o.classLoid);
            if (was != null && was.classLoid == CLASS && t.writes.containsKey(o.classLoid) && !t.writes.containsKey(o.loid)) {
                evolved.put(o.loid, now == null ? null : evolve(t, o, now));
            }
        }
        t.writes.putAll(evolved);
        for (Map.Entry<Long, Obj> e : t.writes.entrySet()) {
            Obj o = e.getValue() != null ? e.getValue() : objects.get(e.getKey());
            schema |= o != null && (o.classLoid == CLASS || (o.flags & FLAG_SCHEMA) != 0);
            if (e.getValue() == null) {
                objects.remove(e.getKey());
            } else {
                objects.put(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, Long> e : t.names.entrySet()) {
            className(null, e.getKey(), e.getValue());
        }
        for (Iterator<Index> it = indexes.iterator(); it.hasNext(); ) {
            Index x = it.next();
            for (int i = 0; i < x.fieldLoids.length && t.writes.containsKey(x.classLoid); i++) {
                if (field(null, x.classLoid, x.fieldLoids[i], x.fieldNames[i]) == null) {
                    it.remove();
                    break;
                }
            }
        }
        if (schema) {
            schemaVersion++;
        }
        end(t);
    }

    /**
     * Object o of a class whose record changes to {@code now}, in the new layout: an attribute kept
     * with its LOID, domain and length keeps its value, any other reads as zero.
     */
    private Obj evolve(Txn t, Obj o, Obj now) {
        long[] attrs = loids(now, 28);
        int[][] fields = new int[attrs.length][];
        int fixed = 0;
        for (int i = 0; i < attrs.length; i++) {
            Obj attr = get(t, attrs[i]), old = objects.get(attrs[i]);
            ByteBuffer a = Wire.image(attr.data);
            boolean kept = old != null && Arrays.equals(Arrays.copyOfRange(old.data, 24, 44), Arrays.copyOfRange(attr.data, 24, 44));
            int[] from = kept ? field(null, o.classLoid, attrs[i], null) : null;
            fields[i] = new int[]{fixed, a.getInt(40), from == null ? -1 : from[0], a.getInt(32)};
            fixed += a.getInt(40);
        }
        ByteBuffer data = Wire.image(new byte[fixed]);
        Wire.Bytes heap = new Wire.Bytes();
        ByteBuffer source = Wire.image(o.data);
        for (int[] f : fields) {
            if (f[2] < 0 || f[2] + f[1] > o.data.length) {
                continue;
            }
            if (f[3] < 0) {
                int off = source.getInt(f[2]), len = source.getInt(f[2] + 4);
                data.putInt(f[0], len == 0 ? 0 : fixed + heap.size()).putInt(f[0] + 4, len);
                heap.write(o.data, off, len);
            } else {
                System.arraycopy(o.data, f[2], data.array(), f[0], f[1]);
            }
        }
        byte[] image = Arrays.copyOf(data.array(), fixed + heap.size());
        System.arraycopy(heap.toByteArray(), 0, image, fixed, heap.size());
        return new Obj(o.loid, o.classLoid, o.timestamp, o.flags, image);
    }

    void end(Txn t) {
        t.writes.clear();
        t.names.clear();
        t.locks.clear();
        t.state = 0;
        txns.remove(t.id);
    }

    // ---- schema records (the layouts the client's system classes read and write: the class
    // record's attrs list and attribute storlen)

    static String string(Obj o, int slot) {
        ByteBuffer b = Wire.image(o.data);
        int off = b.getInt(slot), len = b.getInt(slot + 4);
        int end = off;
        while (end < off + len && o.data[end] != 0) {
            end++;
        }
        return len == 0 ? null : new String(o.data, off, end - off, StandardCharsets.UTF_8);
    }

    static long[] loids(Obj o, int slot) {
        ByteBuffer b = Wire.image(o.data);
        int off = b.getInt(slot), len = b.getInt(slot + 4);
        long[] r = new long[len / 8];
        for (int i = 0; i < r.length; i++) {
            r[i] = b.getLong(off + 8 * i);
        }
        return r;
    }

    /** True if class {@code cls} is {@code base} or inherits from it (by the class records). */
    boolean isSubclass(Txn t, long cls, long base) {
        Set<Long> seen = new HashSet<Long>();
        List<Long> todo = new ArrayList<Long>();
        todo.add(cls);
        while (!todo.isEmpty()) {
            long c = todo.remove(todo.size() - 1);
            if (c == base) {
                return true;
            }
            Obj rec = get(t, c);
            if (seen.add(c) && rec != null && rec.classLoid == CLASS && rec.data.length >= 100) {
                for (long s : loids(rec, 8)) {
                    todo.add(s);
                }
            }
        }
        return false;
    }

    /** {offset, storlen, repfactor} of a field (attribute or base attribute LOID) in class cls. */
    int[] field(Txn t, long cls, long fieldLoid, String fieldName) {
        Obj rec = get(t, cls);
        if (rec == null || rec.classLoid != CLASS || rec.data.length < 100) {
            return null;
        }
        int offset = 0;
        for (long a : loids(rec, 28)) {
            Obj attr = get(t, a);
            if (attr == null || attr.data.length < 76) {
                return null;
            }
            ByteBuffer b = Wire.image(attr.data);
            int storlen = b.getInt(40);
            if (a == fieldLoid || b.getLong(8) == fieldLoid
                    || (fieldLoid == 0 && fieldName != null && fieldName.equals(string(attr, 0)))) {
                return new int[]{offset, storlen, b.getInt(32)};
            }
            offset += storlen;
        }
        return null;
    }

    // ---- indexes

    /** An index description as the client's IndexDescriptionImpl sends it. */
    static final class Index {
        long classLoid, loid, properties;
        String name;
        int mask;
        String[] fieldNames;
        long[] fieldLoids;

        boolean unique() {
            return (mask & 0xC0) != 0;
        }

        static Index parse(ByteBuffer b, boolean withProperties) {
            Index x = new Index();
            x.classLoid = b.getLong();
            x.name = fixed(b, b.getInt());
            x.mask = b.getInt();
            int n = b.getInt();
            x.fieldNames = new String[n];
            x.fieldLoids = new long[n];
            for (int i = 0; i < n; i++) {
                x.fieldNames[i] = fixed(b, b.getInt());
                x.fieldLoids[i] = b.getLong();
                b.getInt();
                b.getInt();
            }
            x.loid = b.getLong();
            if (withProperties && b.remaining() >= 8) {
                x.properties = b.getLong();
            }
            return x;
        }

        private static String fixed(ByteBuffer b, int n) {
            byte[] s = new byte[n];
            b.get(s);
            return n == 0 ? null : new String(s, StandardCharsets.UTF_8);
        }

        /** Each string is sent with its terminator counted, as ByteUtil.getString expects. */
        void write(Wire.Bytes out, boolean withProperties) {
            out.i8(classLoid);
            if (name == null) {
                out.i4(0);
            } else {
                out.i4(name.getBytes(StandardCharsets.UTF_8).length + 1).str(name);
            }
            out.i4(mask).i4(fieldNames.length);
            for (int i = 0; i < fieldNames.length; i++) {
                out.i4(fieldNames[i].getBytes(StandardCharsets.UTF_8).length + 1).str(fieldNames[i]);
                out.i8(fieldLoids[i]).i4(0).i4(0);
            }
            out.i8(loid);
            if (withProperties) {
                out.i8(properties);
            }
        }
    }

    /** Index key bytes of object o, or null when the index does not cover it. */
    byte[] key(Txn t, Index x, Obj o) {
        if (!isSubclass(t, o.classLoid, x.classLoid)) {
            return null;
        }
        Wire.Bytes key = new Wire.Bytes();
        for (int i = 0; i < x.fieldLoids.length; i++) {
            int[] f = field(t, o.classLoid, x.fieldLoids[i], x.fieldNames[i]);
            if (f == null || f[0] + f[1] > o.data.length) {
                return null;
            }
            int off = f[0], len = f[1];
            if (f[2] < 0) {
                ByteBuffer b = Wire.image(o.data);
                off = b.getInt(f[0]);
                len = b.getInt(f[0] + 4);
            }
            key.i4(len).write(o.data, off, len);
        }
        return key.toByteArray();
    }

    /** True if o would duplicate the key of another visible object in a unique index. */
    boolean violatesUnique(Txn t, Obj o) {
        for (Index x : indexes) {
            byte[] k = x.unique() ? key(t, x, o) : null;
            if (k == null) {
                continue;
            }
            for (Obj other : all(t)) {
                if (other.loid != o.loid && Arrays.equals(k, key(t, x, other))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True if a new unique index would already find duplicate keys. */
    boolean hasDuplicates(Txn t, Index x) {
        Set<String> keys = new HashSet<String>();
        for (Obj o : all(t)) {
            byte[] k = x.unique() ? key(t, x, o) : null;
            if (k != null && !keys.add(Arrays.toString(k))) {
                return true;
            }
        }
        return false;
    }

    boolean removeIndex(Index x) {
        for (Iterator<Index> it = indexes.iterator(); it.hasNext(); ) {
            Index i = it.next();
            boolean byName = x.name != null && x.name.equals(i.name);
            boolean byField = x.name == null && i.classLoid == x.classLoid && x.fieldLoids.length == 1
                    && i.fieldLoids.length == 1 && i.fieldLoids[0] == x.fieldLoids[0];
            if (byName || byField) {
                it.remove();
                return true;
            }
        }
        return false;
    }
}
