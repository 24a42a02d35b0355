package com.bralevo.odbms.model.transcriber;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Utility class for converting between Java and internal date/time models.
 */

public final class DateConverter {

    /**
     * Convert java.util.Date to nanoseconds.
     */
    public static long toNanoseconds(Date date) {
        // Null maps to 0, the same value as the epoch instant itself.
        if (date==null) {
            return 0L;
        }
        long millisecs = date.getTime();
        // This product wraps silently for instants more than about 292 years away from 1970.
        long nanosecs = millisecs * 1000000L;
        return nanosecs;
    }

    /**
     * Convert java.sql.Timestamp to nanoseconds.
     */
    public static long toNanoseconds(Timestamp timestamp) {
        if (timestamp==null) {
            return 0L;
        }
        // getTime already holds the whole milliseconds of the nanos, so only the sub-millisecond
        // rest is added. For example, 1500 ms with 500123456 nanos gives 1500123456.
        long nanosecs = timestamp.getTime()*1000000L + timestamp.getNanos()%1000000;
        return nanosecs;
    }

    /**
     * Convert nanoseconds to java.util.Date. 
     */
    public static Date toDate(long nanoseconds) {
        // Division truncates toward zero, so 1500999999 ns gives 1500 ms.
        return new Date(nanoseconds / 1000000L);
    }

    /**
     * Convert nanoseconds to java.sql.Date.
     */
    public static java.sql.Date toSqlDate(long nanoseconds) {
        return new java.sql.Date(nanoseconds / 1000000L);
    }

    /**
     * Convert nanoseconds to java.sql.Time.
     */
    public static Time toSqlTime(long nanoseconds) {
        return new Time(nanoseconds / 1000000L);
    }

    /**
     * Convert nanoseconds to java.sql.Timestamp.
     */
    public static Timestamp toSqlTimestamp(long nanoseconds) {
        // For example, 1500123456 ns gives 1 second and 500123456 nanos. setNanos then replaces
        // the zero fraction left by the constructor.
        final long seconds = Math.floorDiv(nanoseconds, 1000000000L);
        final int fractions = (int) Math.floorMod(nanoseconds, 1000000000L);
        
        Timestamp timestamp = new Timestamp(seconds * 1000L);
        timestamp.setNanos(fractions);
        
        return timestamp;
    }
    /**
     * Convert nanoseconds to java.util.Date using the legacy
     * shift-based encoding.
     */
    public static Date toWrongJdoDate(long nanoseconds) {
       // Shifting right by 6 divides by 64, so 64000 gives 1000 ms. This cannot be used in place
       // of toDate.
       return new Date(nanoseconds >> 6);
    }

    /**
     * Convert java.util.Date to nanoseconds using the legacy
     * shift-based encoding.
     */
    public static long toWrongJdoNanoseconds(Date date) {
         // This multiplies by 64. A null date throws NullPointerException, unlike toNanoseconds.
         return date.getTime() << 6;
     }
    /**
     * Clone an array of Date.
     */
    public static Object[] deepcopy(Object[] src) {
        // Null elements stay null, and each Date is cloned so the copy shares no mutable Date with
        // src. A non-Date element throws ClassCastException.
        Object[] dest = new Object[src.length];

        for (int j = 0; j < src.length; j++) {
            if (src[j] != null) {
                Date dt = (Date) src[j];
                dest[j] = dt.clone();
            }
        }
        return dest;
    }
}
