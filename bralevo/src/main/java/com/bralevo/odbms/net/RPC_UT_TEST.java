/*
 * Sends a single test request that carries three caller-chosen integers, and returns the server's
 * error status. The constructor opens a statistics entry that receive closes, so each instance is
 * used for one send followed by one receive on the given channel. When a statistics object is
 * present, the byte counts and times of both steps are added to it.
 */
package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public final class RPC_UT_TEST extends RPC {

    
    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_UT_TEST.class);
    private static final String LOGNAME = RPC_UT_TEST.class.getName();
    /**
     * These are named values a caller can pass as the location argument; 91, 92 and 94 form a
     * second numbered group beside 1 to 10.
     */
    public static final int FIRST_PHASE_COMMIT = 1;
    public static final int SECOND_PHASE_COMMIT = 2;
    public static final int TXN_BEGIN = 3;
    public static final int GROUP_READ = 4;
    public static final int GROUP_WRITE = 5;
    public static final int DELETE_SINGLE_OBJ = 6;
    public static final int READ_SINGLE_OBJ = 7;
    public static final int WRITE_SINGLE_OBJ = 8;
    public static final int LOCK_OBJS = 9;
    public static final int TRANSCODONELOG = 10;

    public static final int FIRST_PHASE_COMMIT_2 = 91;
    public static final int SECOND_PHASE_COMMIT_2 = 92;
    public static final int TRANSCODONELOG_2 = 94;

    /**
     * These are named values a caller can pass as the option argument.
     */
    public static final int CLEAR = 0;
    public static final int STOPDB = 1;
    public static final int REBOOT = 2;
    public static final int PANIC = 3;


    /**
     * These are sent unchanged in the request header, in the order location, count, option.
     */
    int location;
    int count;
    int option;

    public RPC_UT_TEST(SocketChannel sc, int crashLocation, int crashCount,
                       int crashOption, NetStatistics statistics) {
        super(sc, statistics);
        location = crashLocation;
        count = crashCount;
        option = crashOption;

        if (LOGGING) LOGGER.entering(LOGNAME, "RPC_UT_CRASH_TEST");
        if (_statistics != null) {
            _statistics.entering(this);
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "RPC_UT_CRASH_TEST");
    }

    public final void send() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "send");
        if (LOGGING) LOGGER.info("Sending request");
        long d = 0, l;
        // The start time is taken before the request is built, so the recorded write time covers
        // building as well as writing.
        if (_statistics != null) {
            d = _statistics.time();
        }
        // The three integers go in the header array and no payload buffer is attached.
        initializeRequest(1, (short) 115, false, new int[]{location, count, option}, null, 0);
        finalizeRequest();
        l = writeAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(NetStatistics.NET_BYTES_WRITTEN, l);
            _statistics.updateTime(NetStatistics.NET_WRITE_TIME, d);
        }
    }

    public final int receive() throws IOException {
        if (LOGGING) LOGGER.finest("Reading response from OBE");
        long d = 0, l;
        if (_statistics != null) {
            d = _statistics.time();
        }
        // Clearing readies the message buffer after the write has drained it, so the reply is read
        // from offset zero.
        _enetmsg.clear();
        l = readAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(NetStatistics.NET_BYTES_READ, l);
            _statistics.updateTime(NetStatistics.NET_READ_TIME, d);
        }
        initResponse();
        if (LOGGING) LOGGER.info("Received response");
        if (_statistics != null) {
            _statistics.update(NetStatistics.NET_RPC, 1);
            // The whole-call time is measured from _startTime, not from d, so it covers the full
            // round trip rather than only the read.
            _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "send", new Integer(_error));
        }
        // The value is returned as set by initResponse: 0 means success, and any other value is
        // the server's error code.
        return _error;
    }
}
