package com.bralevo.odbms.net;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The part of a stored object that travels on the wire: its LOID, class LOID, timestamp, flags,
 * lock and storage image.
 * <p/>
 * Wire record (big-endian framing): long loid, long class loid, int timestamp, short flags,
 * short lock, int n, then n bytes of image. The image itself is in storage order
 * (little-endian), the same order as {@link #toBytes(long)}.
 */
public class NetObject {

    public static final short FLAG_NEW = 1;
    public static final short FLAG_DELETED = 2;
    public static final short FLAG_SCHEMA = 4;
    public static final short FLAG_TIMESTAMPED = 8;

    /** Size of a record without image bytes. */
    static final int RECORD_HEADER_SIZE = 8 + 8 + 4 + 2 + 2 + 4;

    protected long _smLoid;
    protected long _classLoid;
    protected int _timestamp;
    protected short _flags;
    protected short _lock;
    /** Storage image, null when the object has none. */
    protected ByteBuffer _buffer;

    protected NetObject() {
    }

    protected NetObject(long loid) {
        _smLoid = loid;
    }

    public long getLOID() {
        return _smLoid;
    }

    public long getSmLoid() {
        return _smLoid;
    }

    public long getClassLoid() {
        return _classLoid;
    }

    public void setClassLoid(long classLoid) {
        _classLoid = classLoid;
    }

    public int getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(int timestamp) {
        _timestamp = timestamp;
    }

    public boolean isNew() {
        return (_flags & FLAG_NEW) != 0;
    }

    public void setIsNew(boolean isNew) {
        setFlag(FLAG_NEW, isNew);
    }

    public boolean isDeleted() {
        return (_flags & FLAG_DELETED) != 0;
    }

    public void setIsDeleted(boolean isDeleted) {
        setFlag(FLAG_DELETED, isDeleted);
    }

    public boolean isSchema() {
        return (_flags & FLAG_SCHEMA) != 0;
    }

    public void setIsSchema(boolean isSchema) {
        setFlag(FLAG_SCHEMA, isSchema);
    }

    public boolean isTimestamped() {
        return (_flags & FLAG_TIMESTAMPED) != 0;
    }

    private void setFlag(short flag, boolean on) {
        _flags = (short) (on ? _flags | flag : _flags & ~flag);
    }

    public short getLock() {
        return _lock;
    }

    public void setLock(short lock) {
        _lock = lock;
    }

    /** The storage image, or null when there is none. */
    public ByteBuffer getByteBuffer() {
        return _buffer;
    }

    protected void setByteBuffer(ByteBuffer buffer) {
        _buffer = buffer;
    }

    /** True once the object holds an image, for example after a read. */
    public boolean isReadable() {
        return getByteBuffer() != null;
    }

    /** Drops the image, so a following read shows whether the object was found. */
    public void clear() {
        setByteBuffer(null);
    }

    /**
     * Bytes of a record; the image is sent only when withData is set and the object has an image
     * and is not deleted.
     */
    final int recordSize(boolean withData) {
        ByteBuffer image = withData && !isDeleted() ? getByteBuffer() : null;
        return RECORD_HEADER_SIZE + (image == null ? 0 : image.limit());
    }

    final void writeTo(ByteBuffer out, boolean withData) {
        ByteBuffer image = withData && !isDeleted() ? getByteBuffer() : null;
        short flags = 0;
        if (isNew()) flags |= FLAG_NEW;
        if (isDeleted()) flags |= FLAG_DELETED;
        if (isSchema()) flags |= FLAG_SCHEMA;
        if (isTimestamped()) flags |= FLAG_TIMESTAMPED;
        out.putLong(getLOID());
        out.putLong(getClassLoid());
        out.putInt(getTimestamp());
        out.putShort(flags);
        out.putShort(getLock());
        if (image == null) {
            out.putInt(0);
        } else {
            ByteBuffer src = image.duplicate();
            src.position(0);
            out.putInt(src.remaining());
            out.put(src);
        }
    }

    /**
     * Fills this object from a record whose LOID has already been read from in. The object is
     * then neither new nor deleted.
     */
    final void readFrom(ByteBuffer in) {
        _classLoid = in.getLong();
        _timestamp = in.getInt();
        short flags = in.getShort();
        _lock = in.getShort();
        byte[] image = ByteUtil.getByteArray(in, in.getInt());
        _flags = (short) ((_flags & FLAG_TIMESTAMPED) | (flags & FLAG_SCHEMA));
        setByteBuffer(ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN));
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static byte[] toBytes(long value) {
        return le(8).putLong(value).array();
    }

    public static byte[] toBytes(int value) {
        return le(4).putInt(value).array();
    }

    public static byte[] toBytes(short value) {
        return le(2).putShort(value).array();
    }

    public static byte[] toBytes(byte value) {
        return new byte[]{value};
    }

    public static byte[] toBytes(boolean value) {
        return new byte[]{value ? (byte) 1 : (byte) 0};
    }
}
