package com.bralevo.odbms.net;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Value of a string list attribute. Encoded in storage order (little-endian): int count, then per
 * item int byte length (-1 for a null item) and the text bytes including the terminating zero.
 */
public final class ListType {

    private final byte[] _bytes;
    /** Start of each item's text, -1 for a null item. */
    private final int[] _offsets;
    private final int[] _lengths;

    /**
     * Items are written as text of the given element type (1 = CHAR); a null array is an empty
     * list.
     */
    public ListType(Object[] items, byte type, boolean utf8) {
        this(toBytes(items, type, utf8));
    }

    /**
     * Wraps an encoded list; no bytes is an empty list.
     */
    public ListType(byte[] bytes) {
        _bytes = bytes == null ? DynamicType.EMPTY_BYTE_ARRAY : bytes;
        ByteBuffer b = ByteBuffer.wrap(_bytes).order(ByteOrder.LITTLE_ENDIAN);
        int count = b.remaining() >= 4 ? b.getInt() : 0;
        // Every item takes at least its 4-byte length.
        if (count < 0 || count > b.remaining() / 4) {
            throw new java.nio.BufferUnderflowException();
        }
        _offsets = new int[count];
        _lengths = new int[count];
        for (int i = 0; i < count; i++) {
            int length = b.getInt();
            _lengths[i] = length;
            if (length < 0) {
                _offsets[i] = -1;
            } else {
                _offsets[i] = b.position();
                ByteUtil.skip(b, length);
            }
        }
    }

    public int size() {
        return _offsets.length;
    }

    /**
     * Item i as a DynamicType; a null item is {@link DynamicType#NULL}, whose asString is null.
     */
    public DynamicType get(int i) {
        if (_offsets[i] < 0) {
            return DynamicType.NULL;
        }
        byte[] item = new byte[_lengths[i]];
        System.arraycopy(_bytes, _offsets[i], item, 0, item.length);
        return new DynamicType(item);
    }

    /** The encoded list. */
    public byte[] getBytes() {
        return _bytes;
    }

    public static byte[] toBytes(Object[] items, byte type, boolean utf8) {
        if (items == null) {
            items = new Object[0];
        }
        byte[][] texts = new byte[items.length][];
        int size = 4;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                texts[i] = DynamicType.toBytes(items[i].toString(), utf8);
                size += texts[i].length;
            }
            size += 4;
        }
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(items.length);
        for (int i = 0; i < items.length; i++) {
            if (texts[i] == null) {
                b.putInt(-1);
            } else {
                b.putInt(texts[i].length);
                b.put(texts[i]);
            }
        }
        return b.array();
    }
}
