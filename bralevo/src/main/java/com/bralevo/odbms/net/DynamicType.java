/*
 * Holds the bytes of a variable-length value and reads them as typed elements through a
 * little-endian view over the same array. The constructors and static toBytes overloads encode
 * arrays and strings into that layout, and size, the getters, asLongArray and asString decode it,
 * with a type code from Types giving the element width. Element i of a width-w type sits at byte
 * offset i*w. Null input encodes as no bytes, which asString reads back as null.
 */
package com.bralevo.odbms.net;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Value of a variable-length attribute: the raw element bytes in storage order (little-endian).
 * Readers give the element type code from {@link Types} to size and the getters pick the width.
 */
public final class DynamicType {

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    public static final long[] EMPTY_LONG_ARRAY = new long[0];

    /** No bytes at all; size is 0 for every type code. */
    public static final DynamicType NULL = new DynamicType(EMPTY_BYTE_ARRAY);

    private static final String LATIN1 = "ISO-8859-1";

    private final byte[] _bytes;
    private final ByteBuffer _view;

    public DynamicType(long[] array) {
        this(toBytes(array));
    }

    /**
     * The array is wrapped, not copied, so the getters see later changes to it; null becomes the
     * empty array.
     */
    public DynamicType(byte[] bytes) {
        _bytes = bytes == null ? EMPTY_BYTE_ARRAY : bytes;
        _view = ByteBuffer.wrap(_bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Elements are Boolean, Character or Number; a null element is stored as zero bytes. A null
     * array gives no bytes.
     */
    public DynamicType(Object[] array, byte typeCode) {
        this(toBytes(array, typeCode));
    }

    /** Number of elements of the given type code. */
    public int size(byte typeCode) {
        int size = Types.sizeOf(typeCode);
        // Integer division drops a trailing partial element, so 10 bytes of a 4-byte type give 2;
        // a width of 0 gives 0 instead of dividing by zero.
        return size == 0 ? 0 : _bytes.length / size;
    }

    public boolean getBoolean(int i) {
        return _bytes[i] != 0;
    }

    public byte getByte(int i) {
        return _bytes[i];
    }

    public char getChar(int i) {
        // The index counts elements and is scaled to a byte offset, so bytes 0x41 0x00 give 'A' at
        // index 0.
        return _view.getChar(i * 2);
    }

    public short getShort(int i) {
        return _view.getShort(i * 2);
    }

    public int getInt(int i) {
        return _view.getInt(i * 4);
    }

    public long getLong(int i) {
        return _view.getLong(i * 8);
    }

    public float getFloat(int i) {
        return _view.getFloat(i * 4);
    }

    public double getDouble(int i) {
        return _view.getDouble(i * 8);
    }

    /** Timestamp element: nanoseconds since 1970, Long.MIN_VALUE for null. */
    public long getTimestamp(int i) {
        return _view.getLong(i * 8);
    }

    /** The raw bytes, whatever the element type. */
    public byte[] asByteArray() {
        // Returns the backing array itself, so writes to it show through every getter.
        return _bytes;
    }

    public long[] asLongArray() {
        long[] array = new long[size(Types.O_8B)];
        for (int i = 0; i < array.length; i++) {
            array[i] = getLong(i);
        }
        return array;
    }

    /**
     * Text up to the first zero byte; no bytes at all stands for null.
     */
    public String asString(boolean utf8) {
        // Empty means null, while the empty string is stored as one zero byte, so both survive a
        // trip through toBytes(String, boolean).
        if (_bytes.length == 0) {
            return null;
        }
        int end = 0;
        // Scanning stops at the first zero byte or at the end, so a missing terminator is
        // tolerated and bytes after it are ignored.
        while (end < _bytes.length && _bytes[end] != 0) {
            end++;
        }
        try {
            return new String(_bytes, 0, end, utf8 ? ByteUtil.utf8Charset : LATIN1);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static ByteBuffer le(int size) {
        // Zero-filled and little-endian; typed views made from it keep that order, so the bulk
        // puts below write little-endian bytes into the backing array.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static byte[] toBytes(boolean[] array) {
        if (array == null) return EMPTY_BYTE_ARRAY;
        byte[] bytes = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            // One byte per element, matching getBoolean, which reads any nonzero byte as true.
            bytes[i] = array[i] ? (byte) 1 : (byte) 0;
        }
        return bytes;
    }

    public static byte[] toBytes(byte[] array) {
        // Unlike the byte[] constructor this copies, so the result does not share the caller's
        // array.
        return array == null ? EMPTY_BYTE_ARRAY : array.clone();
    }

    public static byte[] toBytes(char[] array) {
        if (array == null) return EMPTY_BYTE_ARRAY;
        ByteBuffer b = le(array.length * 2);
        b.asCharBuffer().put(array);
        return b.array();
    }

    public static byte[] toBytes(short[] array) {
        if (array == null) return EMPTY_BYTE_ARRAY;
        ByteBuffer b = le(array.length * 2);
        b.asShortBuffer().put(array);
        return b.array();
    }

    public static byte[] toBytes(int[] array) {
        if (array == null) return EMPTY_BYTE_ARRAY;
        ByteBuffer b = le(array.length * 4);
        b.asIntBuffer().put(array);
        return b.array();
    }

    public static byte[] toBytes(long[] array) {
        if (array == null) return EMPTY_BYTE_ARRAY;
        ByteBuffer b = le(array.length * 8);
        b.asLongBuffer().put(array);
        return b.array();
    }

    public static byte[] toBytes(float[] array) {
        if (array == null) return EMPTY_BYTE_ARRAY;
        ByteBuffer b = le(array.length * 4);
        b.asFloatBuffer().put(array);
        return b.array();
    }

    public static byte[] toBytes(double[] array) {
        if (array == null) return EMPTY_BYTE_ARRAY;
        ByteBuffer b = le(array.length * 8);
        b.asDoubleBuffer().put(array);
        return b.array();
    }

    public static byte[] toBytes(Object[] array, byte typeCode) {
        if (array == null) return EMPTY_BYTE_ARRAY;
        // Each element takes size bytes at offset i*size; absolute puts leave the position at 0,
        // so array() returns the whole buffer.
        int size = Types.sizeOf(typeCode);
        ByteBuffer b = le(array.length * size);
        for (int i = 0; i < array.length; i++) {
            Object value = array[i];
            int pos = i * size;
            if (value == null) {
                // A null element is skipped, leaving its slot zero from allocation.
                continue;
            } else if (value instanceof Boolean) {
                b.put(pos, ((Boolean) value).booleanValue() ? (byte) 1 : (byte) 0);
            } else if (value instanceof Character) {
                b.putChar(pos, ((Character) value).charValue());
            } else {
                Number n = (Number) value;
                // The width, not the element's class, picks the encoding: an Integer 300 into a
                // 1-byte type is narrowed by byteValue to 44.
                switch (size) {
                    case 1:
                        b.put(pos, n.byteValue());
                        break;
                    case 2:
                        b.putShort(pos, n.shortValue());
                        break;
                    case 4:
                        // Widths 4 and 8 are shared by integral and floating types, so the type
                        // code chooses between integer and IEEE bits.
                        if (typeCode == Types.O_FLOAT) b.putFloat(pos, n.floatValue());
                        else b.putInt(pos, n.intValue());
                        break;
                    case 8:
                        if (typeCode == Types.O_DOUBLE) b.putDouble(pos, n.doubleValue());
                        else b.putLong(pos, n.longValue());
                        break;
                    default:
                        // Reached only for a Number element whose width is not 1, 2, 4 or 8; an
                        // array of only nulls never gets here.
                        throw new IllegalArgumentException("Unsupported element type [" + typeCode + "]");
                }
            }
        }
        return b.array();
    }

    /**
     * Text bytes followed by a zero byte; null gives no bytes.
     */
    public static byte[] toBytes(String s, boolean utf8) {
        if (s == null) return EMPTY_BYTE_ARRAY;
        try {
            byte[] text = s.getBytes(utf8 ? ByteUtil.utf8Charset : LATIN1);
            // The extra byte stays zero from allocation and is the terminator asString stops at,
            // so "ab" gives three bytes.
            byte[] bytes = new byte[text.length + 1];
            System.arraycopy(text, 0, bytes, 0, text.length);
            return bytes;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
