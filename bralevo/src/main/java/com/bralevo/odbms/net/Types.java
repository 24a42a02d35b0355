package com.bralevo.odbms.net;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Value types supported by the persistence backend.
 */
public final class Types {
    /** The type of this value is unknown */
    public static final byte UNKNOWN = -1;

    /** LOID */
    public static final byte LOID = (byte) 0;
    /** This code identifies a 1 byte C-character-array type field. */
    public static final byte CHAR = (byte) 1;
    /** This code identifies a 1 byte signed-integer field. */
    public static final byte O_1B = (byte) 2;
    /** This code identifies a 1 byte unsigned-integer field. */
    public static final byte O_U1B = (byte) 3;
    /** This code identifies a 2 byte signed-integer field. */
    public static final byte O_2B = (byte) 4;
    /** This code identifies a 2 byte unsigned-integer field. */
    public static final byte O_U2B = (byte) 5;
    /** This code identifies a 4 byte signed-integer field. */
    public static final byte O_4B = (byte) 6;
    /** This code identifies a 4 byte unsigned-integer field. */
    public static final byte O_U4B = (byte) 7;
    /** This code identifies a 8 byte signed-integer field. */
    public static final byte O_8B = (byte) 8;
    /** This code identifies a 8 byte unsigned-integer field. */
    public static final byte O_U8B = (byte) 9;
    /** This code identifies a binary-coded-decimal field. */
    public static final byte O_BCD = (byte) 10;
    /** This code identifies a 2 value boolean type field. */
    public static final byte O_DEPRECATED_BOOL = (byte) 11;
    /** This code identifies a date type field. */
    public static final byte O_DATE = (byte) 12;
    /** This code identifies a big float type field. */
    public static final byte O_DOUBLE = (byte) 13;
    /** This code identifies a C floating point type field. */
    public static final byte O_FLOAT = (byte) 14;
    /** This code identifies a interval type field. */
    public static final byte O_INTERVAL = (byte) 15;
    /** This code identifies a time type field. */
    public static final byte O_TIME = (byte) 16;
    /** This code identifies a timestamp type field. */
    public static final byte O_TIMESTAMP = (byte) 17;

    /**
     * Marks a null timestamp; TypeManager turns it into null.
     */
    public static final long O_TIMESTAMP_NULL_VALUE = Long.MIN_VALUE;

    /**
     * The same sentinel in 8 little-endian bytes: seven 0x00 bytes followed by 0x80.
     */
    public static byte[] O_TIMESTAMP_INITIAL_NULL_VALUE = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(O_TIMESTAMP_NULL_VALUE).array();

    /** This code identifies a 1 value boolean type field. */
    public static final byte O_BOOL = (byte) 18;

    /**
     * Size in bytes of one stored value. UNKNOWN and any unlisted code yield 0.
     */
    public static int sizeOf(byte type) {
        switch (type) {
            case CHAR:
            case O_1B:
            case O_U1B:
            case O_DEPRECATED_BOOL:
            case O_BOOL:
                return 1;
            case O_2B:
            case O_U2B:
                return 2;

            case O_4B:
            case O_U4B:
            case O_DATE:
            case O_FLOAT:
            case O_TIME:
                return 4;
            case O_8B:
            case O_U8B:
            case O_DOUBLE:
            case O_INTERVAL:
            case O_TIMESTAMP:
            case LOID:
                return 8;
            case O_BCD:
                // A binary-coded decimal takes 10 bytes.
                return 10;
            default:
                return 0;
        }
    }

    /**
     * Maps to the code set that TypeManager slots follow. An unlisted type yields 0, the same as
     * O_4B.
     */
    public static int smTypeCode(byte type) {
        switch (type) {
            case LOID:
                return 10;
            case CHAR:
                return 5;
            case O_1B:
                return 6;
            case O_U1B:
                return 7;
            case O_2B:
                return 2;
            case O_U2B:
                return 8;
            case O_4B:
                return 0;
            case O_U4B:
                return 1;
            case O_8B:
                return 12;
            case O_U8B:
                return 13;
            case O_BCD:
                return 11;
            case O_DEPRECATED_BOOL:
                // O_U1B, O_DEPRECATED_BOOL and O_BOOL all map to 7, so this mapping cannot be
                // reversed for them.
                return 7;
            case O_DATE:
                return 14;
            case O_DOUBLE:
                return 4;
            case O_FLOAT:
                return 3;
            case O_INTERVAL:
                return 17;
            case O_TIME:
                return 15;
            case O_TIMESTAMP:
                return 16;
            case O_BOOL:
                return 7;
        }
        return 0;
    }


    public static byte getBooleanType() {
        // Returns the 1-value boolean code, not O_DEPRECATED_BOOL.
        return O_BOOL;
    }

    /**
     * True only for the date, time, interval, timestamp and LOID codes; every other code,
     * including UNKNOWN, gives false.
     */
    public static boolean isBackendNullable(byte type) {
        switch (type) {
            case O_DATE:
            case O_TIMESTAMP:
            case O_TIME:
            case O_INTERVAL:
            case LOID:
                return true;
        }
        return false;
    }
}
