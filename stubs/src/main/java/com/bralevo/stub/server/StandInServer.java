// Stand-in for the database server, for tests and the example (in-memory, loopback only).
package com.bralevo.stub.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
 * Usage: {@code StandInServer <port> <db> [<db> ...]}.
 */
public final class StandInServer {

    static final int UT_DB_NOT_FOUND = 7001, UT_UNKNOWN_UTILITY = 7010, UT_ER_DB_INUSE = 7045,
            UT_ER_USER_NOTFOUND = 7047, UT_ER_DBDIR_EXISTS = 7096;

    private final ServerSocket lookup;
    private final Map<String, Store> stores = Collections.synchronizedMap(new LinkedHashMap<String, Store>());
    private short nextDbid = 1;
    private volatile boolean closed;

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

    public synchronized void close() throws IOException {
        closed = true;
        lookup.close();
        for (Store s : new ArrayList<Store>(stores.values())) {
            stop(s);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: StandInServer <port> <database> [<database> ...]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("stand-in database server listening on " + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getPort() + " for " + Arrays.asList(args).subList(1, args.length));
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
