package com.bralevo.odbms;

import java.io.Serializable;

/**
 * Identifier of a stored object (LOID), with the datastore it was read from. The top 16 bits of
 * the value are the database id. Two DatastoreLoids are equal when their values are equal; the
 * datastore takes no part.
 * <p/>
 * The printable form is "dbid.high.low": the database id, then bits 47-32 and bits 31-0 of the
 * value, each an unsigned decimal number, for example "3.0.1025".
 */
public final class DatastoreLoid implements Serializable {

    private final long _value;

    /**
     * May be null when the datastore is not known.
     */
    private final DatastoreInfo _datastoreInfo;

    public DatastoreLoid(long value) {
        this(value, null);
    }

    public DatastoreLoid(long value, DatastoreInfo datastoreInfo) {
        _value = value;
        _datastoreInfo = datastoreInfo;
    }

    public long value() {
        return _value;
    }

    public int getDatabaseId() {
        return (int) (_value >>> 48);
    }

    public DatastoreInfo getDatastoreInfo() {
        return _datastoreInfo;
    }

    /**
     * Returns the printable form of a LOID value.
     */
    public static String asString(long loid) {
        return (loid >>> 48) + "." + ((loid >>> 32) & 0xFFFFL) + "." + (loid & 0xFFFFFFFFL);
    }

    /**
     * Returns the printable forms of the LOIDs as "[a, b, ...]", or "null" for a null array.
     */
    public static String asString(long[] loids) {
        if (loids == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < loids.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(asString(loids[i]));
        }
        return sb.append(']').toString();
    }

    /**
     * Parses the printable form written by asString, or a plain decimal LOID value.
     *
     * @throws NumberFormatException if the text is in neither form.
     */
    public static long asValue(String loid) {
        String text = loid.trim();
        int first = text.indexOf('.');
        if (first < 0) {
            return Long.parseLong(text);
        }
        int second = text.indexOf('.', first + 1);
        if (second < 0) {
            throw new NumberFormatException(loid);
        }
        long dbid = part(text.substring(0, first), 0xFFFFL, loid);
        long high = part(text.substring(first + 1, second), 0xFFFFL, loid);
        long low = part(text.substring(second + 1), 0xFFFFFFFFL, loid);
        return (dbid << 48) | (high << 32) | low;
    }

    private static long part(String digits, long max, String loid) {
        if (digits.length() == 0 || digits.charAt(0) == '-' || digits.charAt(0) == '+') {
            throw new NumberFormatException(loid);
        }
        long value = Long.parseLong(digits);
        if (value > max) {
            throw new NumberFormatException(loid);
        }
        return value;
    }

    public boolean equals(Object obj) {
        return obj == this
                || (obj instanceof DatastoreLoid && ((DatastoreLoid) obj)._value == _value);
    }

    public int hashCode() {
        return (int) (_value ^ (_value >>> 32));
    }

    public String toString() {
        return asString(_value);
    }
}
