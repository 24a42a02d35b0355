package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class provides support for collecting statistics on network
 * activity.
 */
public class NetStatistics {
    /** Total number of bytes written by the <code>OutputStream</code>. */
    public static final int NET_BYTES_WRITTEN = 0;
    /** Total number of bytes read by the <code>InputStream</code>. */
    public static final int NET_BYTES_READ = 1;
    /**
     * Total number of milliseconds spent writing to the
     * <code>OutputStream</code>.
     */
    public static final int NET_WRITE_TIME = 2;
    /**
     * Total number of milliseconds spent reading from the
     * <code>InputStream</code>.
     */
    public static final int NET_READ_TIME = 3;
    /** Total number of RPCs. */
    public static final int NET_RPC = 4;
    /** Total number of milliseconds spent RPCing. */
    public static final int NET_RPC_TIME = 5;
    /** Total number of objects sent. */
    public static final int OBJ_SENT = 6;
    /** Total number of objects received. */
    public static final int OBJ_RECEIVED = 7;
    /** Total number of measured statistics. */
    private static final int NUM_STATISTICS = 8;
    /** Collected statistics. */
    private final long[] _statistics = new long[NUM_STATISTICS];
    /** Identifier string. */
    private final String _id;

    /** Used for logging statistics. */
    private static final Logger LOGGER = LogManager.getLogger("com.bralevo.odbms.net.statistics");

    /**
     * List of RPCs to log statistics on.
     * <p/>
     * Used when the system property <code>bralevo.statistics.rpc</code> has
     * been defined. The list should be a comma separated list of RPC names,
     * for example:
     * <ul>
     *   <li><code>UID_NEW</code></li>
     * </ul>
     * Note that the RPC names are not case sensitive.
     */
    private static Set<Class<?>> _rpcs;

    static {
        // Read once when the class loads, so changing the property later has no effect. When it is
        // absent, the set stays null and every RPC is logged.
        final String rpcs = System.getProperty("bralevo.statistics.rpc", null);
        if (rpcs != null) {
            _rpcs = new HashSet<Class<?>>();

            // Tokens are split on commas only and are not trimmed, so " UID_NEW" matches nothing.
            // Unknown names are skipped without a message. A property that is empty or names
            // nothing known leaves an empty set, which logs no RPC at all.
            final StringTokenizer tokenizer = new StringTokenizer(rpcs, ",");
            while (tokenizer.hasMoreTokens()) {
                final String token = tokenizer.nextToken();

                // Matching ignores case. Some names differ from their class: OBJ_LOCK selects
                // RPC_OBJ_GLOCK and TR_INFO selects RPC_TR_INFO_Generic.
                if (token.equalsIgnoreCase("OBJ_DELETE")) {
                    _rpcs.add(RPC_OBJ_DELETE.class);
                } else if (token.equalsIgnoreCase("OBJ_GREAD")) {
                    _rpcs.add(RPC_OBJ_GREAD.class);
                } else if (token.equalsIgnoreCase("OBJ_GWRITE")) {
                    _rpcs.add(RPC_OBJ_GWRITE.class);
                } else if (token.equalsIgnoreCase("OBJ_LOCK")) {
                    _rpcs.add(RPC_OBJ_GLOCK.class);
                } else if (token.equalsIgnoreCase("OBJ_RD")) {
                    _rpcs.add(RPC_OBJ_RD.class);
                } else if (token.equalsIgnoreCase("SCH_DELCLS")) {
                    _rpcs.add(RPC_SCH_DELCLS.class);
                } else if (token.equalsIgnoreCase("SCH_GETCLS")) {
                    _rpcs.add(RPC_SCH_GETCLS.class);
                } else if (token.equalsIgnoreCase("SCH_INSCLS")) {
                    _rpcs.add(RPC_SCH_INSCLS.class);
                } else if (token.equalsIgnoreCase("TR_BEGIN")) {
                    _rpcs.add(RPC_TR_BEGIN.class);
                } else if (token.equalsIgnoreCase("TR_BEGLOG")) {
                    _rpcs.add(RPC_TR_BEGLOG.class);
                } else if (token.equalsIgnoreCase("TR_COMMIT")) {
                    _rpcs.add(RPC_TR_COMMIT.class);
                } else if (token.equalsIgnoreCase("TR_COMMIT1")) {
                    _rpcs.add(RPC_TR_COMMIT1.class);
                } else if (token.equalsIgnoreCase("TR_COUNT")) {
                    _rpcs.add(RPC_TR_COUNT.class);
                } else if (token.equalsIgnoreCase("TR_DONELOG")) {
                    _rpcs.add(RPC_TR_DONELOG.class);
                } else if (token.equalsIgnoreCase("TR_GETCOORD")) {
                    _rpcs.add(RPC_TR_GETCOORD.class);
                } else if (token.equalsIgnoreCase("TR_GETINFO")) {
                    _rpcs.add(RPC_TR_GETINFO.class);
                } else if (token.equalsIgnoreCase("TR_INFO")) {
                    _rpcs.add(RPC_TR_INFO_Generic.class);
                } else if (token.equalsIgnoreCase("TR_PARTCNT")) {
                    _rpcs.add(RPC_TR_PARTCNT.class);
                } else if (token.equalsIgnoreCase("TR_ROLLBACK")) {
                    _rpcs.add(RPC_TR_ROLLBACK.class);
                } else if (token.equalsIgnoreCase("UID_NEW")) {
                    _rpcs.add(RPC_UID_NEW.class);
                }
            }
        } else {
            // Null means no filter, which is different from an empty set.
            _rpcs = null;
        }
    }

    /**
     * Constructs a statistics collection object and associates it with the
     * specified <var>id</var>.
     *
     * @param id Identification of the statistics collection object.
     */
    public NetStatistics(final String id) {
        _id = id;
    }

    /**
     * Called when entering an RPC operation.
     */
    public void entering(final RPC rpc) {
        // The set holds exact runtime classes, so a subclass of a listed RPC class does not match.
        if (LOGGER != null && (_rpcs == null || (_rpcs != null &&
            _rpcs.contains(rpc.getClass())))) {
            // Logs a snapshot of all counters, for example "RPC_UID_NEW(db1)
            // [120,80,3,2,5,9,1,1]".
            LOGGER.log(Level.INFO, "{0}({1}) [{2}]",
                new Object[] { rpc.getClass().getName(), _id, toString() });
        }
    }

    /**
     * Called when exiting an RPC operation.
     */
    public void exiting(final RPC rpc) {
        // Uses the same format as entering, so subtracting the two snapshots gives the cost of
        // this RPC.
        if (LOGGER != null && (_rpcs == null || (_rpcs != null &&
            _rpcs.contains(rpc.getClass())))) {
            LOGGER.log(Level.INFO, "{0}({1}) [{2}]",
                new Object[] { rpc.getClass().getName(), _id, toString() });
        }
    }

    /**
     * Increases the total of the specified statistic by the amount
     * specified.
     *
     * @param stat  Statistics item to update.
     * @param value Amount to add.
     */
    public void update(final int stat, final long value) {
        // stat must be one of the constants 0 to 7. Any other value throws
        // ArrayIndexOutOfBoundsException.
        _statistics[stat] += value;
    }

    /**
     * Update the total for the specified statistic.
     * <p/>
     * The <var>start</var> should correspond to the millisecond time at
     * the start of any operation, and the update will be used against the
     * difference with the end.
     *
     * @param stat  Statistics item to update.
     * @param start Millisecond time at the beginning of the timed operation.
     */
    public void updateTime(final int stat, final long start) {
        // start should come from time(). For example, start 1000 and a current time of 1025 add 25
        // ms.
        _statistics[stat] += System.currentTimeMillis() - start;
    }

    /**
     * Gets current time in milliseconds.
     */
    public final long time() {
        // This is the same clock that updateTime reads, so the two values can be subtracted.
        return System.currentTimeMillis();
    }

    /**
     * Returns a string containing data held by this object.
     * <p/>
     * The returned string simply has the values of all integers of the
     * statistics object, comma separated.
     *
     * @return String containing statistical data.
     */
    @Override
    public final String toString() {
        // Values follow index order: bytes written, bytes read, write time, read time, RPCs, RPC
        // time, objects sent, objects received.
        final StringBuffer buffer = new StringBuffer();
        // The array always has eight entries, and a comma goes only between values, for example
        // "0,0,0,0,0,0,0,0".
        buffer.append(_statistics[0]);
        for (int i = 1; i < _statistics.length; ++i) {
            buffer.append(",");
            buffer.append(_statistics[i]);
        }
        return buffer.toString();
    }

}
