/*
 * Reads and writes primitives, strings, arrays and projection rows at a ByteBuffer's current
 * position, advancing it so that successive calls walk through a message in order. Array readers
 * call checkArraySize before allocating, so a bad count raises BufferUnderflowException instead of
 * a huge allocation. Int and short arrays are copied through view buffers, which do not move the
 * source, so each helper advances the position by hand. Projection rows are decoded by TypeManager
 * entries picked by the utf8 flag and a per-column type index.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Helpers for constructing, accessing and extracting different types from
 * message ByteBuffers, as well as position handling.
 */
public final class ByteUtil {
    
    /**
     * True whenever the system property is set to any value, even an empty one; it is read once,
     * when the class loads.
     */
    public static final boolean NO_ALLOCATE_DIRECT = System.getProperty("bralevo.nio.no-allocate-direct") != null ? true : false;
    
    private static final Logger LOGGER = PackageHelper.getLogger();
    
    static {
        if(PackageHelper.isLoggable(ByteUtil.class)) {
            LOGGER.log(Level.INFO, "bralevo.nio.no_allocate_direct is [{0}]", new Boolean(NO_ALLOCATE_DIRECT));
        }
    }
    
    /** The UTF-8 character set name. */
    public static final String utf8Charset = "utf-8";

    private static final String LATIN1 = "ISO-8859-1";

    public static ByteBuffer allocate(final int capacity) {
        return ByteBuffer.allocate(capacity);
    }

    public static ByteBuffer allocateDirect(final int capacity) {
        // With the property set, callers get a heap buffer of the same capacity in place of a
        // direct one.
        return NO_ALLOCATE_DIRECT ? ByteBuffer.allocate(capacity) : ByteBuffer.allocateDirect(capacity);
    }

    /**
     * A read-only copy counts the bytes before the first zero byte or the buffer's end without
     * moving the buffer. Those bytes are then decoded as UTF-8 or ISO-8859-1. A positive size
     * marks a fixed-width field: for "ab" followed by zeros with size 4, pos ends at 2, and two
     * more bytes are skipped, so four bytes are consumed in all.
     */
    public static String getString(
            final ByteBuffer buffer, final int size, final boolean utf8
        ) {
        String s = null;
        int pos = 0;
        // find the length up to the terminating zero byte without moving the buffer
        final ByteBuffer buf = buffer.asReadOnlyBuffer();
        while ( buf.remaining() > 0 && buf.get() != 0 ) {
            pos++;
        }
        if ( pos > 0 ) {
            final byte[] bytes = new byte[ pos ];
            buffer.get( bytes );
            try {
                s = new String( bytes, utf8 ? utf8Charset : LATIN1 );
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        } else {
            s = "";
        }
        if(size > 0) {
              while(buffer.remaining() > 0 && pos < size) {
                  buffer.get();
                  pos++;
              }
        } else {
            // With no fixed width, only the single terminator is consumed, and nothing at all if
            // the text ran to the buffer's end.
            if(buffer.remaining() > 0) {
                buffer.get();
            }
        }
        return s;
    }

    public static boolean getBoolean(final ByteBuffer buffer) {
        return buffer.get() != 0;
    }

    public static byte[] getByteArray(
            final ByteBuffer buffer, final int size
        ) {
        checkArraySize(buffer, size, 1);
        final byte[] src = new byte[size];
        buffer.get(src);
        return src;
    }

    public static int[] getIntArray(
            final ByteBuffer buffer, final int size
        ) {
        checkArraySize(buffer, size, 4);
        final int[] src = new int[size];
        // The view starts at the buffer's position and uses its byte order; the position is then
        // moved 4 bytes per element so the next read follows the array.
        buffer.asIntBuffer().get(src);
        buffer.position(buffer.position() + src.length * 4);
        return src;
    }

    public static short[] getShortArray(
            final ByteBuffer buffer, final int size
        ) {
        checkArraySize(buffer, size, 2);
        short[] src = new short[ size ];
        buffer.asShortBuffer().get( src );
        buffer.position( buffer.position() + src.length * 2 );
        return src;
    }
    
    /**
     * jdoType, elementsLength and bmOID are read as parallel per-column arrays. A column with
     * length 1 yields a single value; any other length yields an Object[] from getProjectionField.
     */
    public static Object[] getProjectionRow(
            final ByteBuffer buffer,
            final int[] jdoType,
            final int[] elementsLength,
            final int[] bmOID,
            final boolean utf8
        ) {
        final Object[] array = new Object[ jdoType.length ];
        for ( int i = 0; i < jdoType.length; i++ ) {
            if ( elementsLength[i] == 1 ) {
                array[i] = TypeManager.TYPE_MANAGERS[utf8 == true ? 1 : 0][ jdoType[i] ].get( buffer );
            } else {
                array[i] = getProjectionField(buffer, jdoType[i], elementsLength[i], bmOID[i], utf8 );
            }
        }
        return array;
    }

    public static Object[] getProjectionField(
            final ByteBuffer buffer,
            final int jdoType,
            final int elementSize,
            final int bmOID,
            final boolean utf8
        ) {
        // The field starts with two ints: the first is skipped and the second gives the element
        // count, which must not exceed the remaining bytes.
        buffer.getInt(); // ignore
        final int size = buffer.getInt();
        checkArraySize(buffer, size, 1);
        final Object[] array = new Object[ size ];
        for ( int i = 0; i < array.length; i++ ) {
            array[i] = TypeManager.TYPE_MANAGERS[utf8 == true ? 1 : 0][ jdoType ].get( buffer );
        }
        return array;
    }

    public static void putBoolean(
            final ByteBuffer buffer, final boolean value
        ) {
        buffer.put( value == true ? (byte)1 : (byte)0 );
    }

    public static void putIntArray(
            final ByteBuffer buffer, final int[] array
        ) {
        buffer.asIntBuffer().put( array );
        buffer.position( buffer.position() + array.length * 4 );
    }

    public static void putShortArray(
            final ByteBuffer buffer, final short[] array
        ) {
        buffer.asShortBuffer().put( array );
        buffer.position( buffer.position() + array.length * 2 );
    }

    /**
     * Text is always encoded as UTF-8. With size -1 a zero terminator follows, so null writes just
     * the terminator. Otherwise shorter text is zero-padded up to size: "ab" with size 5 writes 2
     * bytes plus 3 zeros. Longer text is written in full, and null text writes nothing.
     */
    public static void putString(
            final ByteBuffer buffer,
            final String text,
            final int size
        ) {
        if (text != null) {
            final byte[] bytes;
            try {
                bytes = text.getBytes(utf8Charset);
                buffer.put(bytes);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(utf8Charset+" charset not found", e);
            }
            if(size != -1 && bytes.length < size) {
                ByteUtil.pad(buffer, size - bytes.length );
            }
        }
        if(size == -1) {
            buffer.put((byte)0);
        }
    }

    /**
     * A zero or negative size leaves the position unchanged.
     */
    public static void skip(final ByteBuffer buffer, final int size) {
        if (size > 0) {
            buffer.position( buffer.position() + size);
        }
    }

    public static void pad(final ByteBuffer buffer, final int size) {
        for(int i=0;i<size;i++) {
            buffer.put((byte)0);
        }
    }

    /**
     * Returns the padding needed to reach the next multiple: position 13 with alignment 4 gives 13
     * % 4 = 1, so 3; position 12 gives 0.
     */
    public static byte align(final int position, final byte newAlignment) {
        final byte alignment = (byte) (position % newAlignment);
        return ( byte ) ( alignment > 0 ? newAlignment - alignment : 0 );
    }

    public static byte align(
            final ByteBuffer buffer, final byte newAlignment
        ) {
        final byte result = align(buffer.position(), newAlignment);
        if (result > 0) {
            ByteUtil.pad(buffer, result);
        }
        return result;
    }

    private static void checkArraySize(
            final ByteBuffer buffer, final int size, final int elementBytes
        ) {
        // Dividing the remaining bytes, rather than multiplying size by the element width, keeps
        // large counts from overflowing int: size 3 of 4-byte elements with 10 remaining fails,
        // since 10 / 4 = 2.
        if (size < 0 || size > buffer.remaining() / elementBytes) {
            throw new BufferUnderflowException();
        }
    }

// Inhibits instantiation
    private ByteUtil() {}
}
