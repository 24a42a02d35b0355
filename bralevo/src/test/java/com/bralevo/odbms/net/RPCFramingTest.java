/*
 * Drives RPC subclasses over a real loopback socket pair, with the test decoding requests and
 * encoding replies itself. readRequest parses the 28-byte big-endian header, the 4-byte and 2-byte
 * argument arrays, the zero padding, the inline body and the trailing stream. reply builds the
 * same layout for answers. The tests check schema-class lookup with an error stack larger than the
 * first receive buffer, and a group object read that fills NetObjects and reports unmatched LOIDs.
 * They also check statistics counters and charset-dependent decoding of projected strings.
 */
package com.bralevo.odbms.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Requests framed by RPC go through a loopback socket pair; the test plays the server side with
 * the header layout of the wire protocol written out by hand.
 */
public class RPCFramingTest {

    /**
     * Opened fresh for every test by connect and closed by close; client is handed to the RPCs,
     * and server is the side this test reads and writes.
     */
    private ServerSocketChannel listener;
    private SocketChannel client;
    private SocketChannel server;

    @Before
    public void connect() throws IOException {
        listener = ServerSocketChannel.open();
        // Port 0 lets the system choose a free port, which getLocalAddress then reports to the
        // client.
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        client = SocketChannel.open(listener.getLocalAddress());
        // The channels are blocking, so accept returns the peer of the client's already completed
        // connection.
        server = listener.accept();
    }

    @After
    public void close() throws IOException {
        client.close();
        server.close();
        listener.close();
    }

    /** One request as the server sees it: header, arguments, inline body and stream. */
    private static final class Message {
        short version, type;
        long loid;
        int flags;
        /**
         * Sized from the count bytes of the header, args2 from byte 25 and args4 from byte 26.
         */
        int[] args4;
        short[] args2;
        ByteBuffer body;
        ByteBuffer stream;
    }

    /**
     * Reads one request in two parts. The int at offset 0 is the length of header, arguments,
     * padding and body, excluding the stream. The stream length is the int at 12 and is read
     * afterwards, so all bytes of the request are consumed and the next read starts at a new
     * header.
     */
    private Message readRequest() throws IOException {
        ByteBuffer header = fill(ByteBuffer.allocate(28));
        int length = header.getInt(0);
        ByteBuffer rest = fill(ByteBuffer.allocate(length - 28));
        Message m = new Message();
        m.version = header.getShort(4);
        m.type = header.getShort(6);
        assertEquals("error field of a request", 0, header.getInt(8));
        int streamLength = header.getInt(12);
        m.loid = header.getLong(16);
        m.flags = header.get(24);
        m.args2 = new short[header.get(25)];
        m.args4 = new int[header.get(26)];
        for (int i = 0; i < m.args4.length; i++) m.args4[i] = rest.getInt();
        for (int i = 0; i < m.args2.length; i++) m.args2[i] = rest.getShort();
        while ((28 + rest.position()) % 4 != 0) assertEquals(0, rest.get());
        m.body = rest.slice();
        m.stream = fill(ByteBuffer.allocate(streamLength));
        return m;
    }

    /**
     * A single read may return fewer bytes than asked, so it loops until the buffer is full. A -1
     * from read means the peer closed. The flip leaves the buffer ready to read from position 0.
     */
    private ByteBuffer fill(ByteBuffer b) throws IOException {
        while (b.hasRemaining()) {
            if (server.read(b) < 0) throw new IOException("closed");
        }
        b.flip();
        return b;
    }

    /**
     * Mirrors readRequest's layout for replies. The length field excludes vBlock, which is
     * announced in the stream-length slot and sent after the body.
     */
    private void reply(short type, int error, long loid, int flags, int[] args4, short[] args2,
            byte[] body, byte[] vBlock) throws IOException {
        int argBytes = args4.length * 4 + args2.length * 2;
        // Example: one short argument gives argBytes 2 and pad (4-2)%4 = 2. No arguments give
        // (4-0)%4 = 0, where the outer modulo prevents a pad of 4.
        int pad = (4 - argBytes % 4) % 4;
        ByteBuffer b = ByteBuffer.allocate(28 + argBytes + pad + body.length + vBlock.length);
        b.putInt(28 + argBytes + pad + body.length);
        b.putShort((short) 1).putShort(type).putInt(error).putInt(vBlock.length).putLong(loid);
        b.put((byte) flags).put((byte) args2.length).put((byte) args4.length).put((byte) 0);
        for (int a : args4) b.putInt(a);
        for (short a : args2) b.putShort(a);
        // Skipping the position leaves pad bytes at the zeros that allocate wrote.
        b.position(b.position() + pad);
        b.put(body).put(vBlock);
        b.flip();
        while (b.hasRemaining()) server.write(b);
    }

    /**
     * NUL-terminated bytes in the platform default charset; the extra array slot is already zero.
     */
    private static byte[] cstr(String s) {
        byte[] t = s.getBytes();
        byte[] r = new byte[t.length + 1];
        System.arraycopy(t, 0, r, 0, t.length);
        return r;
    }

    @Test
    public void classLookupDecodesErrorStackAndStaysInStep() throws IOException {
        RPC_SCH_GETCLS missing = new RPC_SCH_GETCLS(client, "Person", null);
        missing.send();
        Message request = readRequest();
        assertEquals(1, request.version);
        assertEquals(31, request.type);
        // The request body carries the class name as a terminated string, and a lookup sends no
        // stream.
        assertEquals("Person", ByteUtil.getString(request.body, -1, true));
        assertEquals(0, request.stream.remaining());

        // A long parameter makes the reply larger than the RPC's initial 8192-byte buffer.
        char[] longText = new char[10000];
        java.util.Arrays.fill(longText, 'x');
        String detail = new String(longText);
        // The error stack is an entry count, then for each entry the error, the line, the source
        // file, a parameter count and name/value string pairs.
        ByteBuffer stack = ByteBuffer.allocate(20000);
        stack.putInt(2);
        stack.putInt(1009).putInt(412).put(cstr("sch_dir.c")).putInt(1)
                .put(cstr("class")).put(cstr("Person"));
        stack.putInt(6045).putInt(77).put(cstr("sch.c")).putInt(1)
                .put(cstr("detail")).put(cstr(detail));
        byte[] stackBytes = new byte[stack.position()];
        stack.flip();
        stack.get(stackBytes);
        // Odd numbers of 2-byte arguments make the server pad before the body.
        reply((short) 31, 1009, 0L, 0x02, new int[0], new short[]{9}, stackBytes, new byte[0]);

        // receive returns the reply's error code, and the body is parsed into the stack only when
        // that code is non-zero.
        assertEquals(1009, missing.receive());
        assertEquals(0L, missing.getLOID());
        ErrorStackEntry[] entries = missing.getErrorStack();
        assertEquals(2, entries.length);
        assertEquals(1009, entries[0].getError());
        assertEquals(412, entries[0].getLineNumber());
        assertEquals("sch_dir.c", entries[0].getSourceFile());
        assertEquals("Person", entries[0].getParameters().get("class"));
        assertEquals(6045, entries[1].getError());
        assertEquals("sch.c", entries[1].getSourceFile());
        assertEquals(detail, entries[1].getParameters().get("detail"));

        long classLoid = (1L << 48) | 1500;
        RPC_SCH_GETCLS found = new RPC_SCH_GETCLS(client, "Person", null);
        // A second lookup on the same channel only succeeds if the first receive consumed the
        // whole oversized reply.
        assertEquals(0, sendAndAnswer(found, classLoid));
        assertEquals(classLoid, found.getLOID());
        assertEquals(null, found.getErrorStack());
    }

    /**
     * Discards the request and answers it with type 31, no error, the given LOID and no body.
     */
    private int sendAndAnswer(RPC rpc, long loid) throws IOException {
        rpc.send();
        readRequest();
        reply((short) 31, 0, loid, 0, new int[0], new short[0], new byte[0], new byte[0]);
        return rpc.receive();
    }

    @Test
    public void groupReadFillsObjectsFromRecordsAndReportsTheRest() throws IOException {
        long loid = (1L << 48) | 2048;
        long absent = (1L << 48) | 2049;
        NetObject first = new NetObject(loid);
        // Two NetObjects share one LOID, so one returned record must fill both of them.
        NetObject second = new NetObject(loid);
        NetObject missing = new NetObject(absent);

        // Statistics without bralevo.logging set: counting must work with no logger.
        NetStatistics statistics = new NetStatistics("db1");
        RPC_OBJ_GREAD rpc = new RPC_OBJ_GREAD(client);
        rpc.initialize(new NetObject[]{first, second, missing}, (short) 2, (short) 1, 4096, statistics);
        rpc.send();

        Message request = readRequest();
        assertEquals(7, request.type);
        // The first 4-byte argument is the object count, 3 with the duplicate counted, followed by
        // the 4096 passed to initialize. The two shorts appear in the order given.
        assertArrayEquals(new int[]{3, 4096}, request.args4);
        assertArrayEquals(new short[]{2, 1}, request.args2);
        assertEquals(loid, request.stream.getLong());
        assertEquals(loid, request.stream.getLong());
        assertEquals(absent, request.stream.getLong());

        byte[] image = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(7).putLong(-5L).array();
        ByteBuffer v = ByteBuffer.allocate(36 + image.length + 8);
        // A record is LOID, class LOID, timestamp, flags, lock, image length and image. After it,
        // the absent LOID is listed alone.
        v.putLong(loid).putLong(1234L).putInt(7).putShort(NetObject.FLAG_SCHEMA)
                .putShort((short) 2).putInt(image.length).put(image);
        v.putLong(absent);
        reply((short) 7, 0, 0L, 0x01, new int[]{1, 1}, new short[0], new byte[0], v.array());

        assertEquals(0, rpc.receive());
        for (NetObject obj : new NetObject[]{first, second}) {
            assertTrue(obj.isReadable());
            assertEquals(1234L, obj.getClassLoid());
            assertEquals(7, obj.getTimestamp());
            assertEquals(2, obj.getLock());
            assertTrue(obj.isSchema());
            // Reading -5 at offset 4 works only if the object's buffer uses the image's
            // little-endian order.
            assertEquals(-5L, obj.getByteBuffer().getLong(4));
        }
        assertFalse(missing.isReadable());
        Set<NetObject> notFound = rpc.getObjectsNotFound();
        assertEquals(1, notFound.size());
        assertTrue(notFound.contains(missing));

        // bytes written, bytes read, write ms, read ms, RPCs, RPC ms, objects sent, received
        String[] counters = statistics.toString().split(",");
        // Written bytes are 28 for the header, 8 for two int arguments, 4 for two short arguments
        // and 24 for three LOIDs, which makes 64.
        assertEquals(28 + 8 + 4 + 24, Long.parseLong(counters[NetStatistics.NET_BYTES_WRITTEN]));
        // Read bytes are the 28-byte header, 8 for the two int arguments and the whole vBlock.
        assertEquals(28 + 8 + v.capacity(), Long.parseLong(counters[NetStatistics.NET_BYTES_READ]));
        assertEquals("1", counters[NetStatistics.NET_RPC]);
        // Objects sent counts the duplicate LOID, while received counts the single record.
        assertEquals("3", counters[NetStatistics.OBJ_SENT]);
        assertEquals("1", counters[NetStatistics.OBJ_RECEIVED]);
    }

    @Test
    public void projectedStringIsDecodedInTheDatabaseCharset() {
        // The int prefix counts the terminator: "café" is 4 Latin-1 bytes plus NUL, giving 5. In
        // UTF-8 the é takes two bytes, giving 6.
        ByteBuffer latin1 = ByteBuffer.allocate(9).putInt(5).put("caf\u00e9".getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0);
        latin1.flip();
        assertArrayEquals(new Object[]{"caf\u00e9"}, ByteUtil.getProjectionRow(latin1, new int[]{5}, new int[]{1}, new int[]{0}, false));
        ByteBuffer utf8 = ByteBuffer.allocate(10).putInt(6).put("caf\u00e9".getBytes(StandardCharsets.UTF_8)).put((byte) 0);
        utf8.flip();
        // The last argument picks UTF-8 decoding; with false the same text is read from
        // single-byte Latin-1.
        assertArrayEquals(new Object[]{"caf\u00e9"}, ByteUtil.getProjectionRow(utf8, new int[]{5}, new int[]{1}, new int[]{0}, true));
    }
}
