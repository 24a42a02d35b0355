/*
 * Converts between java.util.Date, java.sql.Timestamp and the java.sql Date and Time types,
 * cropping to the date or time-of-day part as seen in a given time zone.
 */
package com.bralevo.jpa.util;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtil {

    /**
     * crops the date (removes the time) using the provided timezone
     */
    public static java.sql.Date sqlDate(java.util.Date original,
            final TimeZone timezone) {
        GregorianCalendar calendar = new GregorianCalendar(timezone);
        calendar.setTimeInMillis(original.getTime());
        // In UTC, 1970-01-02T15:30Z (142200000 ms) crops to that day's midnight, 86400000 ms;
        // another zone gives another midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return new java.sql.Date(calendar.getTimeInMillis());
    }

    /**
     * crops the time (sets the date to 1970-01-01) using the provided timezone
     */
    public static java.sql.Time sqlTime(java.util.Date original,
            final TimeZone timezone) {
        GregorianCalendar calendar = new GregorianCalendar(timezone);
        calendar.setTimeInMillis(original.getTime());
        // Months are zero-based, so this is January 1; the time of day, milliseconds included, is
        // kept, so 1970-01-02T15:30Z in UTC becomes 55800000 ms.
        calendar.set(1970, 0, 1);
        return new java.sql.Time(calendar.getTimeInMillis());
    }

    public static java.util.Date date(java.sql.Timestamp ts) {
        return new java.util.Date(ts.getTime());
    }

    /**
     * Unlike the TimeZone overload, these Timestamp conversions copy the millisecond instant
     * without cropping.
     */
    public static java.sql.Date sqlDate(java.sql.Timestamp ts) {
        return new java.sql.Date(ts.getTime());
    }

    public static java.sql.Time sqlTime(java.sql.Timestamp ts) {
        return new java.sql.Time(ts.getTime());
    }

    public static Date currentDate(TimeZone timezone) {
        return sqlDate(new java.util.Date(), timezone);
    }

    public static Time currentTime(final TimeZone timeZone) {
        return DateUtil.sqlTime(new java.util.Date(), timeZone);
    }

    public static Timestamp currentTimestamp(final TimeZone timeZone) {
        // The result does not depend on the zone: getTime gives the current instant in epoch
        // milliseconds whatever the calendar's zone.
        GregorianCalendar calendar = new GregorianCalendar(timeZone);
        return new java.sql.Timestamp(calendar.getTime().getTime());
    }

}
