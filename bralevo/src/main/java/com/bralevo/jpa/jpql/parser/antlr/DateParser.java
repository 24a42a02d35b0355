/*
 * Converts date, time and timestamp literal strings into java.util.Date and java.sql.Timestamp
 * values for one fixed time zone. Each conversion first checks the whole string against a strict
 * regex, then parses it with a non-lenient SimpleDateFormat that is built on first use and cached
 * on the instance. Either failure becomes an AntlrJpqlParserException that quotes the input. The
 * cached formats keep state while parsing, so one instance should not be used by several threads
 * at once.
 */
package com.bralevo.jpa.jpql.parser.antlr;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateParser {

    private static final Pattern datePattern = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
    private static final Pattern timePattern = Pattern.compile("^\\d{2}:\\d{2}:\\d{2}$");
    /**
     * Group 1 is the whole-seconds part handed to the formatter. Group 3 holds up to nine fraction
     * digits; it is empty when a bare dot ends the string and null when there is no dot.
     */
    private static final Pattern timestampPattern = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})(\\.(\\d{0,9}))?$");

    private final TimeZone timeZone;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateTimeFormat;

    public DateParser(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    private SimpleDateFormat format(TimeZone timeZone, String expression) {
        SimpleDateFormat format = new SimpleDateFormat(expression);
        // Non-lenient, so a value the regex lets through but that is out of range, such as month
        // 13 or hour 25, raises ParseException instead of rolling over.
        format.setLenient(false);
        format.setTimeZone(timeZone);
        return format;
    }

    Date date(String expression) {
        if (!datePattern.matcher(expression).matches()) {
            throw new AntlrJpqlParserException("Date '" + expression + "' does not match. '" + datePattern.pattern() + "'");
        }
        try {
            return dateFormat().parse(expression);
        } catch (ParseException e) {
            throw new AntlrJpqlParserException("Date '" + expression + "' could not be parsed.", e);
        }
    }

    Date time(String expression) {
        if (!timePattern.matcher(expression).matches()) {
            throw new AntlrJpqlParserException("Time '" + expression + "' does not match. '" + timePattern.pattern() + "'");
        }
        try {
            return timeFormat().parse(expression);
        } catch (ParseException e) {
            throw new AntlrJpqlParserException("Time '" + expression + "' could not be parsed.", e);
        }
    }

    Timestamp timestamp(String expression) {
        final Matcher matcher = timestampPattern.matcher(expression);
        if (!matcher.matches()) {
            throw new AntlrJpqlParserException("Timestamp '" + expression + "' does not match. '" + timestampPattern.pattern() + "'");
        }
        Date dateTime = null;
        try {
            dateTime = dateTimeFormat().parse(matcher.group(1));
        } catch (ParseException e) {
            throw new AntlrJpqlParserException("Timestamp '" + expression + "' could not be parsed.", e);
        }
        // Built from whole seconds only, so the fraction is applied separately below.
        Timestamp ts = new Timestamp(dateTime.getTime());
        String nanoStr = matcher.group(3);
        if (nanoStr != null) {
            // Right-pad
            if (nanoStr.length() < 9) {
                // Pads on the right because the digits are a decimal fraction: '5' becomes
                // '500000000' nanoseconds, '123' becomes '123000000', and an empty fraction
                // becomes zero.
                nanoStr = String.format("%-9s", nanoStr).replace(' ', '0');
            }
            int nanos = Integer.parseInt(nanoStr);
            ts.setNanos(nanos);
        }
        return ts;
    }

    private SimpleDateFormat dateFormat() {
        if (dateFormat == null) {
            dateFormat = format(timeZone, "yyyy-MM-dd");
        }
        return dateFormat;
    }

    final private SimpleDateFormat timeFormat() {
        if (timeFormat == null) {
            timeFormat = format(timeZone, "HH:mm:ss");
        }
        return timeFormat;
    }

    final private SimpleDateFormat dateTimeFormat() {
        if (dateTimeFormat == null) {
            dateTimeFormat = format(timeZone, "yyyy-MM-dd HH:mm:ss");
        }
        return dateTimeFormat;
    }
}
