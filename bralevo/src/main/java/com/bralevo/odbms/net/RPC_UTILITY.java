/*
 * Sends one utility-mode command to a server over a fresh socket and reads back its status. The
 * constructor only stores the connection details. send opens the channel, builds a packet that
 * ends in the command and writes it. receive reuses the same buffer for the reply and then closes
 * the channel, so the calls must run as send and then receive, once each per connection.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Commands for SSD.
 */
public final class RPC_UTILITY extends RPC {
    private static final boolean LOGGING =
            PackageHelper.isLoggable(RPC_UTILITY.class);
    private static final String LOGNAME = RPC_UTILITY.class.getName();

    private int port;
    private final String database;
    private final String host;
    private final String user;
    private final String password;
    private String utilityCommand;
    /**
     * Holds the outgoing request between send and receive, which reads the reply into the same
     * buffer; receive sets it back to null.
     */
    private ByteBuffer ssdmsg;

    /**
     * @param database    Name of database
     * @param host        Hostname for connection
     * @param port        Port for connection
     * @param user        Name of user
     * @param password    Password for user
     * @param utilityCommand Utility mode command
     */
    public RPC_UTILITY(String database, String host, int port, String user, String password, String utilityCommand) {
        // No channel is passed up, because send opens its own socket each time it runs.
        super(null);
        if (LOGGING)
            LOGGER.entering(LOGNAME,
                    "RPC_UT_GENERIC(database, host, port, user, password, utilityCommand)",
                    new Object[]{database, host, new Integer(port), user, password == null ? null : "****", utilityCommand});
        this.database = database;
        this.host = host;
        this.port = port;
        // A null user is replaced by the account name the JVM runs under.
        this.user = user == null ? System.getProperty("user.name") : user;
        this.password = password;
        this.utilityCommand = utilityCommand;
        if (LOGGING) LOGGER.exiting(LOGNAME, "RPC_UT_GENERIC()");
    }

    public final void send() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "send");
        // Connect
        if (LOGGING) LOGGER.info("Sending request to ssd");
        if (LOGGING) LOGGER.log(com.bralevo.odbms.common.Level.FINER,
                "Opening connection to ssd using port # [{0}]",
                new Integer(port));
        // This is a blocking connect to host:port, so an unreachable host throws IOException here,
        // before any buffer is built.
        _sc = SocketChannel.open(new InetSocketAddress(host, port));

        // Build up the initialization packet and send it
        ByteBuffer bytes = ByteUtil.allocate(2024);

        // Fields are written in a fixed order: database, user and a fixed string, then 4-byte
        // alignment before the two ints, then padding and the command.
        ByteUtil.putString(bytes, database, -1);
        ByteUtil.putString(bytes, user, -1);
        ByteUtil.putString(bytes, "8.0.0", -1);
        ByteUtil.align(bytes, (byte) 4);

        bytes.putInt(1);
        bytes.putInt(256);
        ByteUtil.pad(bytes, 19);


        ByteUtil.putString(bytes, utilityCommand, -1);

        // Arguments are evaluated left to right, so bytes.flip() runs before createRequest is
        // entered. The buffer is switched to read mode, and its remaining count is the number of
        // bytes written above; if the fields took 60 bytes, 60 is passed as the length.
        ssdmsg = createRequest(1, 2048, (short) 0,
                false, new int[]{0, 0},
                new short[]{1, 0}, bytes,
                bytes.flip().remaining(), 0);
        if (LOGGING) LOGGER.finest("Writing request to ssd");
        writeAll(ssdmsg);

    }

    /**
     * Receive the server's response to this RPC's request
     *
     * @return <tt>0</tt> if operation was successful
     *         <tt>&gt 0</tt> if an error occurred
     * @throws IOException
     */
    public final int receive() throws IOException {
        try {
            // After the write the buffer's position sits at its limit, so clearing resets position
            // and limit to let the whole buffer take the reply.
            ssdmsg.clear();
            if(LOGGING) LOGGER.finest("Reading response from ssd");
            readAll(ssdmsg);
            if(LOGGING) LOGGER.finest("Response read from ssd");
            initResponse(ssdmsg);
            if (_error == 0) {
                return 0;
            } else {
                if (LOGGING) {
                    LOGGER.exiting(LOGNAME,
                            "send", new Integer(_error));
                }
                return _error;
            }
        } finally {
            // This runs on success, error code or exception alike, so the socket is closed every
            // time. A later receive needs another send to rebuild both the buffer and the channel.
            ssdmsg = null;
            _sc.close();
        }
    }

    public String toString() {
        // The password and the command are left out of the string, and _error appears as it is
        // currently set.
        StringBuffer sb = new StringBuffer(getClass().getName());
        sb.append('(');
        sb.append(database);
        sb.append(", ");
        sb.append(host);
        sb.append(", ");
        sb.append(user);
        sb.append(", ");
        sb.append(port);
        sb.append(", ");
        sb.append(_error);
        sb.append(')');
        return sb.toString();
    }

    public String get_database() {
        return database;
    }
}
