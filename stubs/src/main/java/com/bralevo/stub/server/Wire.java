// Part of the stand-in for the database server, for tests and the example: message framing of the client's protocol.
package com.bralevo.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Message framing of the client protocol (part of the stand-in database server). A message is a
 * 28-byte big-endian header, the 4-byte and 2-byte arguments, padding to a 4-byte boundary and an
 * inline body; a raw block ("stream" in requests, "V block" in replies) may follow it.
 */
final class Wire {

    static final int HEADER = 28;
    private static final int MAX_MESSAGE = 64 << 20;

    private Wire() {
    }

    /** One request as read from a socket. */
    static final class Request {
        int version;
        short type;
        long loid;
        int[] args4;
        short[] args2;
        ByteBuffer body;
        ByteBuffer stream;

        int a4(int i) {
            return i < args4.length ? args4[i] : 0;
        }

        short a2(int i) {
            return i < args2.length ? args2[i] : 0;
        }

        /** Next zero-terminated UTF-8 string of the inline body. */
        String string() {
            return Wire.string(body);
        }

        /** Reads one request, or returns null when the peer closed the connection before it. */
        static Request read(DataInputStream in) throws IOException {
            byte[] head = new byte[HEADER];
            int first = in.read(head, 0, 1);
            if (first < 0) {
                return null;
            }
            in.readFully(head, 1, HEADER - 1);
            ByteBuffer h = ByteBuffer.wrap(head);
            int length = h.getInt();
            if (length < HEADER || length > MAX_MESSAGE) {
                throw new IOException("bad message length " + length);
            }
            Request r = new Request();
            r.version = h.getShort();
            r.type = h.getShort();
            h.getInt();
            int streamLength = h.getInt();
            r.loid = h.getLong();
            h.get();
            int n2 = h.get() & 0xFF;
            int n4 = h.get() & 0xFF;
            byte[] rest = new byte[length - HEADER];
            in.readFully(rest);
            ByteBuffer b = ByteBuffer.wrap(rest);
            r.args4 = new int[n4];
            for (int i = 0; i < n4; i++) {
                r.args4[i] = b.getInt();
            }
            r.args2 = new short[n2];
            for (int i = 0; i < n2; i++) {
                r.args2[i] = b.getShort();
            }
            b.position(Math.min(b.limit(), pad4(HEADER + b.position()) - HEADER));
            r.body = b.slice();
            if (streamLength < 0 || streamLength > MAX_MESSAGE) {
                throw new IOException("bad stream length " + streamLength);
            }
            byte[] stream = new byte[streamLength];
            in.readFully(stream);
            r.stream = ByteBuffer.wrap(stream);
            return r;
        }
    }

    /** A reply under construction; {@link #write} frames and sends it. */
    static final class Reply {
        int error;
        int[] m4 = new int[0];
        short[] m2 = new short[0];
        long loid;
        final Bytes body = new Bytes();
        Bytes v;
        /** Raw blocks that the client reads one by one after the V block (extended TR_INFO). */
        final Bytes tail = new Bytes();

        Reply m4(int... values) {
            m4 = values;
            return this;
        }

        Reply m2(short... values) {
            m2 = values;
            return this;
        }

        /** Starts the V block (sent even when it stays empty). */
        Bytes v() {
            if (v == null) {
                v = new Bytes();
            }
            return v;
        }

        void write(OutputStream out, Request req) throws IOException {
            boolean streaming = error == 0 && v != null;
            int args = HEADER + 4 * m4.length + 2 * m2.length;
            int start = pad4(args);
            byte[] inline = body.toByteArray();
            byte[] block = streaming ? v.toByteArray() : new byte[0];
            ByteBuffer b = ByteBuffer.allocate(start + inline.length);
            b.putInt(start + inline.length).putShort((short) req.version).putShort(req.type).putInt(error)
                    .putInt(block.length).putLong(loid).put((byte) (streaming ? 1 : 0)).put((byte) m2.length)
                    .put((byte) m4.length).put((byte) 0);
            for (int x : m4) {
                b.putInt(x);
            }
            for (short x : m2) {
                b.putShort(x);
            }
            b.position(start);
            b.put(inline);
            out.write(b.array());
            out.write(block);
            if (streaming) {
                tail.writeTo(out);
            }
            out.flush();
        }
    }

    /** Growable buffer; big-endian by default, little-endian writers for object images. */
    static final class Bytes extends ByteArrayOutputStream {
        Bytes i4(int x) {
            write(x >>> 24);
            write(x >>> 16);
            write(x >>> 8);
            write(x);
            return this;
        }

        Bytes i2(int x) {
            write(x >>> 8);
            write(x);
            return this;
        }

        Bytes i8(long x) {
            i4((int) (x >>> 32));
            return i4((int) x);
        }

        Bytes i1(int x) {
            write(x);
            return this;
        }

        Bytes raw(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        /** UTF-8 bytes and a terminating zero. */
        Bytes str(String s) {
            if (s != null) {
                raw(s.getBytes(StandardCharsets.UTF_8));
            }
            return i1(0);
        }

        /** Zero-padded fixed-width string field. */
        Bytes str(String s, int width) {
            byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
            int n = Math.min(b.length, width);
            write(b, 0, n);
            for (int i = n; i < width; i++) {
                write(0);
            }
            return this;
        }
    }

    static int pad4(int position) {
        return (position + 3) & ~3;
    }

    static String string(ByteBuffer b) {
        int start = b.position();
        int end = start;
        while (end < b.limit() && b.get(end) != 0) {
            end++;
        }
        byte[] bytes = new byte[end - start];
        b.get(bytes);
        if (b.hasRemaining()) {
            b.get();
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Little-endian view of an object image. */
    static ByteBuffer image(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }
}
