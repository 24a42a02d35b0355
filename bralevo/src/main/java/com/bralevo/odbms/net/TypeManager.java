/*
 * Provides table-driven decoders that turn one encoded value at a buffer's position into a boxed
 * Java object. TYPE_MANAGERS holds two rows of decoders indexed by type code, and the indices
 * match the codes that Types.smTypeCode returns; for example, O_TIMESTAMP maps to 16, whose
 * decoder reads a long. The two rows differ only in the flag passed when strings are decoded, so a
 * caller picks a row and then looks up each value's code in it.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.model.transcriber.DateConverter;

import java.nio.ByteBuffer;

/**
 * Decodes values of each type code from a byte buffer.
 */
public abstract class TypeManager {

    /**
     * Row 0 and row 1 each have 21 slots, and slot 18 holds no decoder.
     */
    public static final TypeManager[][] TYPE_MANAGERS;

    static {
        TypeManager[] tManagers = new TypeManager[]{new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Integer(bytes.getInt());
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Integer(bytes.getInt());
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Short(bytes.getShort());
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Float(bytes.getFloat());
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Double(bytes.getDouble());
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                // Strings are length-prefixed: a 4-byte size comes first, then that many bytes go
                // to ByteUtil.getString.
                int strSize = bytes.getInt();
                return ByteUtil.getString(bytes, strSize, false);
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Byte(bytes.get());
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                byte bool = bytes.get();
                // Any non-zero byte decodes as true, so 0x02 gives true and only 0x00 gives false.
                return new Boolean(bool == 0 ? false : true);
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                short dn = bytes.getShort();
                // The value is stored in 2 bytes and cast to char, so a short of -1 becomes the
                // char 0xFFFF.
                return new Character((char) dn);
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                // Decoders that return null read nothing and leave the buffer position where it
                // was.
                return null;
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Long(bytes.getLong());
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return null;
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Long(bytes.getLong());
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Long(bytes.getLong());
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return null;
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return null;
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                long dt = bytes.getLong();
                // Long.MIN_VALUE marks a null timestamp and decodes to null rather than to a
                // timestamp.
                if (dt == Types.O_TIMESTAMP_NULL_VALUE)
                    return null;
                return DateConverter.toSqlTimestamp(dt);
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return null;
            }
        }, null, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return null;
            }
        }, new TypeManager() {
            public Object get(ByteBuffer bytes) {
                byte bool = bytes.get();
                return new Boolean(bool == 0 ? false : true);
            }
        }};
        TYPE_MANAGERS = new TypeManager[2][];
        TYPE_MANAGERS[0] = tManagers;
        TYPE_MANAGERS[1] = new TypeManager[tManagers.length];
        // The copy is shallow: both rows share the same decoder instances, except for slot 5,
        // which is replaced next.
        System.arraycopy(tManagers, 0, TYPE_MANAGERS[1], 0, tManagers.length);
        // the second set differs only in how strings are decoded
        TYPE_MANAGERS[1][5] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                int strSize = bytes.getInt();
                return ByteUtil.getString(bytes, strSize, true);
            }
        };
    }

    /**
     * Reads one value at the buffer's current position and advances the position by the bytes it
     * consumes; multi-byte reads follow the buffer's configured byte order.
     */
    public abstract Object get(ByteBuffer stream);
}
