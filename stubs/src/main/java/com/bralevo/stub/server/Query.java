// Part of the stand-in for the database server, for tests and the example: evaluates compiled queries over the stored objects.
package com.bralevo.stub.server;

import com.bralevo.stub.server.Store.Obj;
import com.bralevo.stub.server.Store.Txn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A compiled query of the stand-in server (the layout that the client's net.CompiledQuery
 * describes), evaluated over the stored object images: predicate, projections, order-by and
 * cursor batches.
 */
final class Query {

    static final int MAGIC = 0x43510001;
    static final int F_CURSOR = 2;

    /** Node kinds. */
    static final int AND = 1, OR = 2, CMP = 4, FIELD = 5, LITERAL = 6, NULL = 7, THIS = 8, BINARY = 9, UNARY = 10,
            LIST = 13, QUANT = 14, VAR = 15;

    /** Operator codes (query type codes of the client's Operator and SubExpression constants). */
    static final int EQ = 0, NE = 1, GT = 2, GE = 3, LT = 4, LE = 5, MATCHES = 6, NOT_MATCHES = 7, INTERSECTS = 8,
            NOT_INTERSECTS = 9, ADD = 1001, SUB = 1002, MUL = 1003, DIV = 1004, MOD = 1005, CONCAT = 1006,
            ABS = 2001, MINUS = 2003, COMPLEMENT = 2004, UPPER = 2006, LOWER = 2007, NOT_EXISTS = 21;

    /** Element type codes of net.Types used here. */
    private static final int T_LOID = 0, T_CHAR = 1, T_1B = 2, T_U1B = 3, T_2B = 4, T_U2B = 5, T_4B = 6, T_U4B = 7,
            T_U8B = 9, T_BCD = 10, T_BOOL = 11, T_DATE = 12, T_DOUBLE = 13, T_FLOAT = 14, T_INTERVAL = 15, T_TIME = 16,
            T_TIMESTAMP = 17, T_BOOLEAN = 18;

    int flags, batchSize;
    boolean cursor;
    long[] classes, loids;
    Node predicate;
    Node[] projections, order;
    boolean[] descending;

    /** One step of a field path; every step but the last is a reference. */
    static final class Step {
        int offset, length, card, nullOffset;
        byte type;
    }

    static final class Node {
        int kind, op, var;
        Node a, b;
        Node[] list;
        Step[] steps;
        Object value;
        int literalType;
    }

    /** Query answer: column descriptions (none for a plain object result) and encoded rows. */
    static final class Result {
        int[] types, reps;
        final List<byte[]> rows = new ArrayList<byte[]>();
        final List<Long> loids = new ArrayList<Long>();
    }

    // ---- decoding the compiled query (framing big-endian, literal bytes little-endian)

    static Query parse(ByteBuffer b) {
        if (b.getInt() != MAGIC) {
            throw new IllegalArgumentException("not a compiled query");
        }
        Query q = new Query();
        q.flags = b.getInt();
        q.batchSize = b.getInt();
        q.cursor = (q.flags & F_CURSOR) != 0;
        q.classes = longs(b);
        q.loids = longs(b);
        q.predicate = b.get() != 0 ? node(b) : null;
        q.projections = new Node[b.getInt()];
        for (int i = 0; i < q.projections.length; i++) {
            q.projections[i] = node(b);
        }
        q.order = new Node[b.getInt()];
        q.descending = new boolean[q.order.length];
        for (int i = 0; i < q.order.length; i++) {
            q.order[i] = node(b);
            q.descending[i] = b.get() != 0;
        }
        return q;
    }

    private static long[] longs(ByteBuffer b) {
        long[] r = new long[b.getInt()];
        for (int i = 0; i < r.length; i++) {
            r[i] = b.getLong();
        }
        return r;
    }

    private static Node node(ByteBuffer b) {
        Node n = new Node();
        n.kind = b.get();
        switch (n.kind) {
            case AND:
            case OR:
                n.a = node(b);
                n.b = node(b);
                break;
            case CMP:
            case BINARY:
                n.op = b.getInt();
                n.a = node(b);
                n.b = node(b);
                break;
            case UNARY:
                n.op = b.getInt();
                n.a = node(b);
                break;
            case FIELD:
                n.var = b.get();
                n.steps = new Step[b.get()];
                for (int i = 0; i < n.steps.length; i++) {
                    Step s = n.steps[i] = new Step();
                    b.getLong();
                    s.offset = b.getInt();
                    s.length = b.getInt();
                    s.type = b.get();
                    s.card = b.getInt();
                    s.nullOffset = b.getInt();
                }
                break;
            case LITERAL:
                n.literalType = b.getInt();
                byte[] bytes = new byte[b.getInt()];
                b.get(bytes);
                n.value = literal(n.literalType, bytes);
                break;
            case NULL:
            case THIS:
                break;
            case LIST:
                n.list = new Node[b.getInt()];
                for (int i = 0; i < n.list.length; i++) {
                    n.list[i] = node(b);
                }
                break;
            case QUANT:
                n.op = b.getInt();
                n.var = b.get();
                n.a = node(b);
                n.b = node(b);
                break;
            case VAR:
                n.var = b.get();
                break;
            default:
                throw new IllegalArgumentException("node kind " + n.kind);
        }
        return n;
    }

    /** Literal value: 1 integral, 2 floating (double bits), 3 string, 4 LOID, 8 boolean; no bytes = null. */
    static Object literal(int literalType, byte[] bytes) {
        ByteBuffer le = Wire.image(bytes);
        if (bytes.length == 0) {
            return null;
        }
        switch (literalType) {
            case 1:
                long v = 0;
                for (int i = bytes.length - 1; i >= 0; i--) {
                    v = (v << 8) | (bytes[i] & 0xFF);
                }
                int shift = 64 - 8 * Math.min(bytes.length, 8);
                return v << shift >> shift;
            case 2:
                return bytes.length == 4 ? (double) le.getFloat(0) : le.getDouble(0);
            case 3:
                return Wire.string(ByteBuffer.wrap(bytes));
            case 4:
                return le.getLong(0) == 0 ? null : le.getLong(0);
            case 8:
                return (long) (bytes[0] != 0 ? 1 : 0);
            default:
                throw new IllegalArgumentException("literal type " + literalType);
        }
    }

    // ---- evaluation

    /** Evaluation state: the candidate object and the objects bound by enclosing quantifiers. */
    private static final class Ctx {
        final Store db;
        final Txn txn;
        final Map<Integer, Obj> vars = new HashMap<Integer, Obj>();

        Ctx(Store db, Txn txn) {
            this.db = db;
            this.txn = txn;
        }
    }

    Result run(Store db, Txn txn) {
        Ctx c = new Ctx(db, txn);
        Set<Long> classSet = new HashSet<Long>();
        for (long l : classes) {
            classSet.add(l);
        }
        Set<Long> only = new HashSet<Long>();
        for (long l : loids) {
            only.add(l);
        }
        final List<Object[]> keys = new ArrayList<Object[]>();
        List<Obj> hits = new ArrayList<Obj>();
        for (Obj o : db.all(txn)) {
            if (!classSet.contains(o.classLoid) || (loids.length > 0 && !only.contains(o.loid))) {
                continue;
            }
            c.vars.put(0, o);
            if (predicate == null || truth(eval(predicate, c))) {
                Object[] key = new Object[order.length];
                for (int i = 0; i < key.length; i++) {
                    key[i] = eval(order[i], c);
                }
                keys.add(key);
                hits.add(o);
            }
        }
        Integer[] idx = new Integer[hits.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }
        Arrays.sort(idx, new Comparator<Integer>() {
            @Override
            public int compare(Integer x, Integer y) {
                for (int i = 0; i < order.length; i++) {
                    int d = Query.compare(keys.get(x)[i], keys.get(y)[i]);
                    if (d != 0) {
                        return descending[i] ? -d : d;
                    }
                }
                return 0;
            }
        });
        Result r = new Result();
        r.types = new int[projections.length];
        r.reps = new int[projections.length];
        for (int i = 0; i < projections.length; i++) {
            r.types[i] = smType(projections[i]);
            Step last = last(projections[i]);
            r.reps[i] = last != null && last.card != 1 && (last.type != T_CHAR || last.card == -2) ? -1 : 1;
        }
        for (Integer i : idx) {
            Obj o = hits.get(i);
            c.vars.put(0, o);
            Wire.Bytes row = new Wire.Bytes();
            if (projections.length == 0) {
                row.i8(o.loid);
            }
            for (int p = 0; p < projections.length; p++) {
                put(row, r.types[p], r.reps[p], eval(projections[p], c));
            }
            r.rows.add(row.toByteArray());
            r.loids.add(o.loid);
        }
        return r;
    }

    private static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }

    private Object eval(Node n, Ctx c) {
        switch (n.kind) {
            case AND:
                return truth(eval(n.a, c)) && truth(eval(n.b, c));
            case OR:
                return truth(eval(n.a, c)) || truth(eval(n.b, c));
            case CMP:
                return compare(n.op, eval(n.a, c), eval(n.b, c), n.a.kind == NULL || n.b.kind == NULL);
            case FIELD:
                return path(c, c.vars.get(n.var), n.steps);
            case VAR:
                Obj bound = c.vars.get(n.var);
                return bound == null ? null : bound.loid;
            case LITERAL:
                return n.value;
            case NULL:
                return null;
            case THIS:
                return c.vars.get(0).loid;
            case BINARY:
                return binary(n.op, eval(n.a, c), eval(n.b, c));
            case UNARY:
                return unary(n.op, eval(n.a, c));
            case LIST:
                List<Object> values = new ArrayList<Object>();
                for (Node item : n.list) {
                    values.add(eval(item, c));
                }
                return values;
            case QUANT:
                boolean any = false;
                for (Key k : list(eval(n.a, c))) {
                    Obj element = k.v instanceof Long ? c.db.get(c.txn, (Long) k.v) : null;
                    c.vars.put(n.var, element);
                    any = any || (element != null && truth(eval(n.b, c)));
                }
                c.vars.remove(n.var);
                return n.op == NOT_EXISTS ? !any : any;
            default:
                throw new IllegalArgumentException("node kind " + n.kind);
        }
    }

    /** Follows the reference steps from o and decodes the last field; a null reference gives null. */
    private static Object path(Ctx c, Obj o, Step[] steps) {
        for (int i = 0; o != null && i < steps.length; i++) {
            Object v = field(o, steps[i]);
            if (i == steps.length - 1) {
                return v;
            }
            o = v instanceof Long ? c.db.get(c.txn, (Long) v) : null;
        }
        return null;
    }

    /** Decodes one field of a little-endian image; variable data is found through its slot. */
    static Object field(Obj o, Step s) {
        ByteBuffer b = Wire.image(o.data);
        boolean slot = s.card < 0;
        int size = slot ? 8 : s.card == 1 ? width(s.type) : s.length;
        if (s.offset < 0 || s.offset + size > o.data.length
                || (s.nullOffset >= 0 && s.nullOffset < o.data.length && o.data[s.nullOffset] == 1)) {
            return null;
        }
        if (s.card == 1) {
            return scalar(b, s.offset, s.type);
        }
        int off = slot ? b.getInt(s.offset) : s.offset, len = slot ? b.getInt(s.offset + 4) : s.length;
        if (len == 0 || off < 0 || off + len > o.data.length) {
            return null;
        }
        ByteBuffer data = ByteBuffer.wrap(o.data, off, len).slice().order(ByteOrder.LITTLE_ENDIAN);
        if (s.type == T_CHAR && s.card != -2) {
            return Wire.string(data);
        }
        List<Object> list = new ArrayList<Object>();
        if (s.card == -2) {
            for (int count = data.getInt(); count > 0; count--) {
                int n = data.getInt();
                byte[] item = new byte[Math.max(n, 0)];
                data.get(item);
                list.add(n < 0 ? null : Wire.string(ByteBuffer.wrap(item)));
            }
            return list;
        }
        for (int at = 0; at + width(s.type) <= len; at += width(s.type)) {
            list.add(scalar(data, at, s.type));
        }
        return list;
    }

    private static int width(byte type) {
        switch (type) {
            case T_CHAR:
            case T_1B:
            case T_U1B:
            case T_BOOL:
            case T_BOOLEAN:
                return 1;
            case T_2B:
            case T_U2B:
                return 2;
            case T_4B:
            case T_U4B:
            case T_DATE:
            case T_FLOAT:
            case T_TIME:
                return 4;
            case T_BCD:
                return 10;
            default:
                return 8;
        }
    }

    private static Object scalar(ByteBuffer b, int at, byte type) {
        switch (type) {
            case T_LOID:
                long loid = b.getLong(at);
                return loid == 0 ? null : loid;
            case T_CHAR:
            case T_U1B:
                return (long) (b.get(at) & 0xFF);
            case T_1B:
                return (long) b.get(at);
            case T_BOOL:
            case T_BOOLEAN:
                return (long) (b.get(at) != 0 ? 1 : 0);
            case T_2B:
                return (long) b.getShort(at);
            case T_U2B:
                return (long) b.getChar(at);
            case T_4B:
            case T_DATE:
            case T_TIME:
                return (long) b.getInt(at);
            case T_U4B:
                return b.getInt(at) & 0xFFFFFFFFL;
            case T_FLOAT:
                return (double) b.getFloat(at);
            case T_DOUBLE:
                return b.getDouble(at);
            case T_TIMESTAMP:
                long ns = b.getLong(at);
                return ns == Long.MIN_VALUE ? null : ns;
            case T_BCD:
                return null;
            default:
                return b.getLong(at);
        }
    }

    /** Value wrapper whose equality is the query's equality (numbers by value). */
    private static final class Key {
        final Object v;

        Key(Object v) {
            this.v = v;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && same(v, ((Key) o).v);
        }

        @Override
        public int hashCode() {
            return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()).hashCode()
                    : v == null ? 0 : v.hashCode();
        }
    }

    /** A collection's elements, or the single element of a scalar. */
    private static List<Key> list(Object v) {
        List<Key> r = new ArrayList<Key>();
        for (Object o : v instanceof List ? (List<?>) v : Collections.singletonList(v)) {
            r.add(new Key(o));
        }
        return r;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof List || b instanceof List) {
            return a.equals(b);
        }
        return compare(a, b) == 0 && (a instanceof String) == (b instanceof String);
    }

    /** Order of two values: null first, numbers by value, strings by text. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return a instanceof Number ? -1 : b instanceof Number ? 1 : 0;
    }

    /**
     * A comparison; with a null value it is false, apart from == and != with the NULL node
     * ({@code nullTest}: IS [NOT] NULL).
     */
    private static boolean compare(int op, Object a, Object b, boolean nullTest) {
        if (a == null || b == null) {
            return nullTest && (op == EQ || op == NE) && same(a, b) == (op == EQ);
        }
        if (op == EQ || op == NE) {
            return same(a, b) == (op == EQ);
        }
        switch (op) {
            case MATCHES:
            case NOT_MATCHES:
                return matches(a.toString(), 0, b.toString(), 0) == (op == MATCHES);
            case INTERSECTS:
            case NOT_INTERSECTS:
                List<Key> common = list(a);
                common.retainAll(list(b));
                return common.isEmpty() == (op == NOT_INTERSECTS);
            default:
                if (a instanceof List || b instanceof List) {
                    return false;
                }
                int d = compare(a, b);
                return op == GT ? d > 0 : op == GE ? d >= 0 : op == LT ? d < 0 : op == LE && d <= 0;
        }
    }

    /** Wildcard match: '*' any run, '?' one character, '\' takes the next character literally. */
    private static boolean matches(String s, int i, String p, int j) {
        while (j < p.length()) {
            char c = p.charAt(j);
            if (c == '*') {
                for (int k = i; k <= s.length(); k++) {
                    if (matches(s, k, p, j + 1)) {
                        return true;
                    }
                }
                return false;
            }
            if (c == '\\' && j + 1 < p.length()) {
                c = p.charAt(++j);
            } else if (c == '?' && i < s.length()) {
                c = s.charAt(i);
            }
            if (i >= s.length() || s.charAt(i) != c) {
                return false;
            }
            i++;
            j++;
        }
        return i == s.length();
    }

    private static Object binary(int op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == CONCAT) {
            return a.toString() + b;
        }
        if (a instanceof Long && b instanceof Long) {
            long x = (Long) a, y = (Long) b;
            if (y == 0 && (op == DIV || op == MOD)) {
                return null;
            }
            return op == ADD ? x + y : op == SUB ? x - y : op == MUL ? x * y : op == DIV ? x / y : x % y;
        }
        double x = ((Number) a).doubleValue(), y = ((Number) b).doubleValue();
        return op == ADD ? x + y : op == SUB ? x - y : op == MUL ? x * y : op == DIV ? x / y : x % y;
    }

    private static Object unary(int op, Object a) {
        if (a instanceof String) {
            return op == UPPER ? ((String) a).toUpperCase() : op == LOWER ? ((String) a).toLowerCase() : a;
        }
        if (a instanceof Long) {
            long x = (Long) a;
            return op == ABS ? Math.abs(x) : op == MINUS ? -x : op == COMPLEMENT ? ~x : x;
        }
        if (a instanceof Double) {
            double x = (Double) a;
            return op == ABS ? Math.abs(x) : op == MINUS ? -x : x;
        }
        return null;
    }

    // ---- projection columns (TypeManager codes, big-endian rows)

    private static Step last(Node n) {
        return n.kind == FIELD && n.steps.length > 0 ? n.steps[n.steps.length - 1] : null;
    }

    private static int smType(Node n) {
        Step last = last(n);
        if (last != null) {
            switch (last.type) {
                case T_LOID:
                    return 10;
                case T_CHAR:
                    return 5;
                case T_1B:
                    return 6;
                case T_U1B:
                case T_BOOL:
                case T_BOOLEAN:
                    return 7;
                case T_2B:
                    return 2;
                case T_U2B:
                    return 8;
                case T_4B:
                    return 0;
                case T_U4B:
                    return 1;
                case T_DOUBLE:
                    return 4;
                case T_FLOAT:
                    return 3;
                case T_TIMESTAMP:
                    return 16;
                case T_DATE:
                    return 14;
                case T_TIME:
                    return 15;
                case T_INTERVAL:
                    return 17;
                case T_U8B:
                    return 13;
                case T_BCD:
                    return 11;
                default:
                    return 12;
            }
        }
        switch (n.kind) {
            case THIS:
            case VAR:
                return 10;
            case LITERAL:
                int t = n.literalType;
                return t == 2 ? 4 : t == 3 ? 5 : t == 4 ? 10 : t == 8 ? 7 : 12;
            case BINARY:
                int x = smType(n.a), y = smType(n.b);
                return n.op == CONCAT ? 5 : x == 4 || x == 3 || y == 4 || y == 3 ? 4 : 12;
            case UNARY:
                return n.op == UPPER || n.op == LOWER ? 5 : smType(n.a);
            default:
                return 7;
        }
    }

    private static void put(Wire.Bytes out, int sm, int rep, Object v) {
        if (rep != 1) {
            List<?> items = v instanceof List ? (List<?>) v : Collections.emptyList();
            out.i4(0).i4(items.size());
            for (Object item : items) {
                put(out, sm, 1, item);
            }
            return;
        }
        long n = v instanceof Number ? ((Number) v).longValue() : v instanceof Boolean && (Boolean) v ? 1 : 0;
        double d = v instanceof Number ? ((Number) v).doubleValue() : 0;
        switch (sm) {
            case 0:
            case 1:
                out.i4((int) n);
                break;
            case 2:
            case 8:
                out.i2((int) n);
                break;
            case 3:
                out.i4(Float.floatToIntBits((float) d));
                break;
            case 4:
                out.i8(Double.doubleToLongBits(d));
                break;
            case 5:
                byte[] s = (v == null ? "" : v.toString()).getBytes(StandardCharsets.UTF_8);
                out.i4(s.length + 1).raw(s).i1(0);
                break;
            case 6:
            case 7:
                out.i1((int) n);
                break;
            case 10:
            case 12:
            case 13:
                out.i8(n);
                break;
            case 16:
                out.i8(v == null ? Long.MIN_VALUE : n);
                break;
            default:
                break;
        }
    }
}
