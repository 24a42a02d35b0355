// Stand-in for the database server, for tests and the example (in-memory, loopback only).
package com.bralevo.stub.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the database server, speaking the client's wire protocol. One loopback port answers
 * database lookups and utility command lines; each running database has its own back-end port
 * (returned by the lookup), where client sessions connect.
 * Usage: {@code StandInServer <port> [-partner <port>] <db> [<db> ...]}; with a partner (the lookup
 * port of the other server of a fault-tolerant pair, holding databases of the same names) a write
 * of the replication log o_repobj first copies the database to the partner when that accepts
 * connections again, and is then answered with OM_REPLICA_SYN_DONE.
 */
public final class StandInServer {

    static final int UT_DB_NOT_FOUND = 7001, UT_UNKNOWN_UTILITY = 7010, UT_ER_DB_INUSE = 7045,
            UT_ER_USER_NOTFOUND = 7047, UT_ER_DBDIR_EXISTS = 7096;

    private final ServerSocket lookup;
    private final Map<String, Store> stores = Collections.synchronizedMap(new LinkedHashMap<String, Store>());
    private short nextDbid = 1;
    private volatile boolean closed;
    private volatile int partnerPort;

    /** Starts listening on {@code port} (0 = any free port) with the given databases created. */
    public StandInServer(int port, String... databases) throws IOException {
        lookup = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        for (String name : databases) {
            utility(name, "makedb -g");
            utility(name, "createdb -i");
        }
        accept(lookup, null);
    }

    /** The lookup port. */
    public int getPort() {
        return lookup.getLocalPort();
    }

    /** The lookup port of the other server of a pair, on this machine; 0 for none. */
    public void setPartnerPort(int port) {
        partnerPort = port;
    }

    public synchronized void close() throws IOException {
        closed = true;
        lookup.close();
        for (Store s : new ArrayList<Store>(stores.values())) {
            stop(s);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int first = args.length > 2 && args[1].equals("-partner") ? 3 : 1;
        if (args.length <= first) {
            System.err.println("usage: StandInServer <port> [-partner <port>] <database> [<database> ...]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, first, args.length));
        if (first == 3) {
            server.setPartnerPort(Integer.parseInt(args[2]));
        }
        System.out.println("stand-in database server listening on " + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getPort() + " for " + Arrays.asList(args).subList(first, args.length)
                + (first == 3 ? ", partner on port " + args[2] : ""));
        // the listener threads are daemons; the main thread keeps the process serving until it is stopped
        Thread.currentThread().join();
    }

    private void accept(final ServerSocket listener, final Store store) {
        Thread t = new Thread("stand-in server " + listener.getLocalPort()) {
            @Override
            public void run() {
                while (!listener.isClosed()) {
                    try {
                        Socket socket = listener.accept();
                        socket.setTcpNoDelay(true);
                        Thread session = new Thread(new Session(StandInServer.this, socket, store),
                                "stand-in session " + socket.getPort());
                        session.setDaemon(true);
                        session.start();
                    } catch (IOException e) {
                        if (!listener.isClosed() && !closed) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    Store store(String name) {
        return stores.get(name);
    }

    Store firstRunning() {
        synchronized (stores) {
            for (Store s : stores.values()) {
                if (s.running) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Copies the committed objects, class names, indexes and LOID counter of database {@code s} into
     * the partner's database of the same name, in one transaction there, and drops the replication
     * log o_repobj held in {@code s}. The caller holds the monitor of {@code s}. False when there is
     * no partner or it does not answer.
     */
    boolean synchronizePartner(Store s) {
        String name = null;
        synchronized (stores) {
            for (Map.Entry<String, Store> e : stores.entrySet()) {
                if (e.getValue() == s) {
                    name = e.getKey();
                }
            }
        }
        if (partnerPort == 0 || name == null) {
            return false;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            Wire.Bytes body = new Wire.Bytes().str(name).str("").str("");
            body.write(new byte[Wire.pad4(body.size()) - body.size() + 8]);
            ByteBuffer port;
            try (Socket lookup = connect(new InetSocketAddress(loopback, partnerPort))) {
                port = call(lookup, 0, 0, new int[0], body, null);
            }
            try (Socket session = connect(new InetSocketAddress(loopback, port.getShort(Wire.HEADER + 4 * port.get(26)) & 0xFFFF))) {
                int ip = session.getInetAddress() instanceof Inet6Address ? 16 : 4;
                body = new Wire.Bytes().str("").i4(0);
                body.write(new byte[2 * ip + 4 + 16]);
                call(session, 1, 0, new int[]{0, 0, 0, 2, 0}, body.str("partner").str(""), null);
                long txn = System.nanoTime();
                call(session, 86, txn, new int[]{0, 0}, new Wire.Bytes().i8(0).str("sync").str("").i8(0).i1(0), null);
                for (Store.Obj o : s.all(null)) {
                    if (o.classLoid != Store.REPOBJ) {
                        Wire.Bytes rec = new Wire.Bytes().i8(o.loid).i8(o.classLoid).i4(o.timestamp).i2(o.flags).i2(0);
                        call(session, 4, 0, new int[0], new Wire.Bytes(), rec.i4(o.data.length).raw(o.data));
                    }
                }
                for (Map.Entry<String, Long> e : s.classNames().entrySet()) {
                    call(session, 32, e.getValue(), new int[0], new Wire.Bytes().str(e.getKey()), null);
                }
                for (Store.Index x : s.indexes) {
                    Wire.Bytes index = new Wire.Bytes();
                    x.write(index, true);
                    call(session, 170, 0, new int[]{23}, new Wire.Bytes(), index);
                }
                call(session, 30, 0, new int[]{(int) (s.reserve(1) & 0xFFFFFFFFFFFFL)}, new Wire.Bytes(), null);
                call(session, 88, txn, new int[0], new Wire.Bytes(), null);
                call(session, 2, 0, new int[0], new Wire.Bytes(), null);
            }
        } catch (IOException e) {
            return false;
        }
        for (Store.Obj o : s.all(null)) {
            if (o.classLoid == Store.REPOBJ) {
                s.delete(null, o.loid);
            }
        }
        return true;
    }

    private static Socket connect(InetSocketAddress address) throws IOException {
        Socket socket = new Socket();
        socket.connect(address, 1000);
        socket.setSoTimeout(10000);
        return socket;
    }

    /**
     * Sends one request as the client frames it and reads the reply: its 28-byte header, the
     * arguments and inline body, and its raw block. Returns the header and arguments; an error
     * reply throws.
     */
    private static ByteBuffer call(Socket socket, int type, long loid, int[] args4, Wire.Bytes body,
            Wire.Bytes stream) throws IOException {
        int start = Wire.pad4(Wire.HEADER + 4 * args4.length);
        ByteBuffer b = ByteBuffer.allocate(start + body.size());
        b.putInt(b.capacity()).putShort((short) 0).putShort((short) type).putInt(0)
                .putInt(stream == null ? 0 : stream.size()).putLong(loid).put((byte) 0).put((byte) 0)
                .put((byte) args4.length).put((byte) 0);
        for (int x : args4) {
            b.putInt(x);
        }
        b.position(start);
        b.put(body.toByteArray());
        OutputStream out = socket.getOutputStream();
        out.write(b.array());
        if (stream != null) {
            stream.writeTo(out);
        }
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] reply = new byte[Wire.HEADER];
        in.readFully(reply);
        ByteBuffer h = ByteBuffer.wrap(reply);
        reply = Arrays.copyOf(reply, h.getInt(0));
        in.readFully(reply, Wire.HEADER, reply.length - Wire.HEADER);
        in.readFully(new byte[h.getInt(12)]);
        if (h.getInt(8) != 0) {
            throw new IOException("partner answered " + type + " with error " + h.getInt(8));
        }
        return ByteBuffer.wrap(reply);
    }

    private void start(Store s) throws IOException {
        if (!s.running) {
            s.backEnd = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            s.running = true;
            accept(s.backEnd, s);
        }
    }

    private void stop(Store s) throws IOException {
        List<Session> sessions;
        synchronized (s) {
            s.running = false;
            if (s.backEnd != null) {
                s.backEnd.close();
            }
            sessions = new ArrayList<Session>(s.sessions);
        }
        for (Session session : sessions) {
            session.close();
        }
    }

    /**
     * Runs a utility command line (the words of com.bralevo.odbms.admin.operation) on database
     * {@code db} and returns its error code, 0 on success.
     */
    synchronized int utility(String db, String command) throws IOException {
        String[] words = command.trim().split("\\s+");
        Map<String, String> opts = new HashMap<String, String>();
        for (int i = 1; i < words.length; i++) {
            boolean valued = i + 1 < words.length && !words[i + 1].startsWith("-");
            opts.put(words[i], valued ? words[++i] : "");
        }
        String word = words[0].toLowerCase();
        Store s = stores.get(db);
        if (word.equals("makedb")) {
            if (s != null) {
                return UT_ER_DBDIR_EXISTS;
            }
            stores.put(db, new Store(nextDbid++));
            return 0;
        }
        if (!Arrays.asList("createdb", "removedb", "startdb", "stopdb", "dbuser", "ftstool", "removereplica",
                "reorgdb", "dbexists").contains(word)) {
            return UT_UNKNOWN_UTILITY;
        }
        if (s == null || (!s.created && !word.equals("createdb") && !word.equals("removedb"))) {
            return UT_DB_NOT_FOUND;
        }
        boolean inUse;
        synchronized (s) {
            inUse = !s.sessions.isEmpty();
        }
        if (word.equals("createdb")) {
            if (!s.created || opts.containsKey("-i")) {
                synchronized (s) {
                    s.initialize();
                }
            }
            start(s);
        } else if (word.equals("removedb") || word.equals("stopdb")) {
            if (inUse && !opts.containsKey("-f")) {
                return UT_ER_DB_INUSE;
            }
            stop(s);
            if (word.equals("removedb")) {
                s.created = false;
                if (opts.containsKey("-rmdir")) {
                    stores.remove(db);
                }
            }
        } else if (word.equals("startdb")) {
            start(s);
        } else if (word.equals("dbuser") && opts.containsKey("-n")) {
            if (opts.containsKey("-add")) {
                s.users.add(opts.get("-n"));
            } else if (!s.users.remove(opts.get("-n"))) {
                return UT_ER_USER_NOTFOUND;
            }
        }
        return 0;
    }
}
