package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.info.DBActivityInfo;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Set;

/**
 * Base class of all requests to the OBE. It frames requests and replies and holds the socket I/O.
 * <p/>
 * Message layout, big-endian, the same for requests and replies:
 * <pre>
 *  0 int   message length (header, arguments and inline body; the stream or V block is not counted)
 *  4 short version
 *  6 short type
 *  8 int   error (0 in requests)
 * 12 int   length of the raw block that follows the message (request stream or reply V block)
 * 16 long  loid
 * 24 byte  flags: request bit 0 = boolean argument; reply bit 0 = V block follows, bit 1 = error
 *          stack at the start of the inline body
 * 25 byte  number of 2-byte arguments
 * 26 byte  number of 4-byte arguments
 * 27 byte  0
 * 28 4-byte arguments, then 2-byte arguments, then padding to 4 bytes, then the inline body
 * </pre>
 * An error stack is an int count followed per entry by int error, int line, file name, int
 * parameter count and that many name and value strings (zero-terminated UTF-8).
 */
public abstract class RPC {

    protected static final Logger LOGGER = PackageHelper.getLogger();

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC.class);

    /** Size of the fixed message header. */
    static final int HEADER_SIZE = 28;
    /** Largest message accepted from the other side. */
    private static final int MAX_MESSAGE_SIZE = 64 * 1024 * 1024;

    private static final int FLAG_ARGUMENT = 0x01;
    private static final int FLAG_STREAMING = 0x01;
    private static final int FLAG_ERROR_STACK = 0x02;

    /** Parsed reply header. */
    public static class Response {
        public short version;
        public short type;
        public int error;
        public int numVBytes;
        public long loid;
        /** A V block of numVBytes follows the message. */
        public boolean streaming;
        public int num2Bytes;
        public int num4Bytes;
        /** At least 8 long; slots past num2Bytes are 0. */
        public short[] msgs2Bytes;
        /** At least 8 long; slots past num4Bytes are 0. */
        public int[] msgs4Bytes;
    }

    protected SocketChannel _sc;
    protected ByteBuffer _enetmsg;
    protected int _error;
    protected NetStatistics _statistics;
    protected long _startTime;

    private ErrorStackEntry[] _errorStack;
    /** Last buffer built by createRequest; readAll frames replies read into it. */
    private ByteBuffer _created;

    protected RPC(SocketChannel sc) {
        _sc = sc;
        _enetmsg = ByteUtil.allocateDirect(8192);
    }

    protected RPC(SocketChannel sc, NetStatistics statistics) {
        this(sc);
        initialize(statistics);
    }

    /**
     * Resets the per-request state. Must stay protected: fail-over replay looks for exactly one
     * public initialize method per RPC class.
     */
    protected void initialize(NetStatistics statistics) {
        _statistics = statistics;
        _startTime = statistics == null ? 0L : statistics.time();
        _error = 0;
        _errorStack = null;
    }

    public abstract void send() throws IOException;

    /**
     * @return <tt>0</tt> if operation was successful
     *         <tt>&gt 0</tt> if an error occurred
     */
    public abstract int receive() throws IOException;

    public int execute() throws IOException {
        send();
        return receive();
    }

    /**
     * Clears _enetmsg and writes the header and arguments; the caller then puts the inline body
     * and calls finalizeRequest.
     */
    protected final void initializeRequest(int version, short type, boolean flag,
            int[] args4, short[] args2, long loid) {
        _enetmsg.clear();
        putHeader(_enetmsg, version, type, flag, args4, args2, loid);
    }

    protected final void finalizeRequest() {
        finalizeRequest(0);
    }

    /**
     * Sets the message length and the length of the stream sent after the message, then flips
     * _enetmsg for writing.
     */
    protected final void finalizeRequest(int streamLength) {
        _enetmsg.putInt(0, _enetmsg.position());
        _enetmsg.putInt(12, streamLength);
        _enetmsg.flip();
    }

    /**
     * Builds a complete request in a new buffer of at least capacity bytes, with bodyLength bytes
     * of body (read from its position) as inline body. The buffer comes back flipped.
     */
    protected final ByteBuffer createRequest(int version, int capacity, short type, boolean flag,
            int[] args4, short[] args2, ByteBuffer body, int bodyLength, long loid) {
        int n4 = args4 == null ? 0 : args4.length;
        int n2 = args2 == null ? 0 : args2.length;
        int needed = HEADER_SIZE + n4 * 4 + n2 * 2 + 3 + bodyLength;
        ByteBuffer buffer = ByteUtil.allocate(Math.max(capacity, needed));
        putHeader(buffer, version, type, flag, args4, args2, loid);
        if (bodyLength > 0) {
            ByteBuffer src = body.duplicate();
            src.limit(src.position() + bodyLength);
            buffer.put(src);
        }
        buffer.putInt(0, buffer.position());
        buffer.flip();
        _created = buffer;
        return buffer;
    }

    private static void putHeader(ByteBuffer buffer, int version, short type, boolean flag,
            int[] args4, short[] args2, long loid) {
        int n4 = args4 == null ? 0 : args4.length;
        int n2 = args2 == null ? 0 : args2.length;
        buffer.putInt(0);
        buffer.putShort((short) version);
        buffer.putShort(type);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putLong(loid);
        buffer.put(flag ? (byte) FLAG_ARGUMENT : (byte) 0);
        buffer.put((byte) n2);
        buffer.put((byte) n4);
        buffer.put((byte) 0);
        for (int i = 0; i < n4; i++) {
            buffer.putInt(args4[i]);
        }
        for (int i = 0; i < n2; i++) {
            buffer.putShort(args2[i]);
        }
        ByteUtil.align(buffer, (byte) 4);
    }

    protected final Response initResponse() {
        return initResponse(_enetmsg);
    }

    /**
     * Parses the reply header in msg, sets _error and the error stack, and leaves msg positioned
     * at the inline body.
     */
    protected final Response initResponse(ByteBuffer msg) {
        msg.rewind();
        Response r = new Response();
        msg.getInt();
        r.version = msg.getShort();
        r.type = msg.getShort();
        r.error = msg.getInt();
        r.numVBytes = msg.getInt();
        r.loid = msg.getLong();
        int flags = msg.get();
        r.num2Bytes = msg.get() & 0xFF;
        r.num4Bytes = msg.get() & 0xFF;
        msg.get();
        r.streaming = (flags & FLAG_STREAMING) != 0;
        r.msgs4Bytes = new int[Math.max(r.num4Bytes, 8)];
        for (int i = 0; i < r.num4Bytes; i++) {
            r.msgs4Bytes[i] = msg.getInt();
        }
        r.msgs2Bytes = new short[Math.max(r.num2Bytes, 8)];
        for (int i = 0; i < r.num2Bytes; i++) {
            r.msgs2Bytes[i] = msg.getShort();
        }
        ByteUtil.skip(msg, ByteUtil.align(msg.position(), (byte) 4));
        _error = r.error;
        _errorStack = (flags & FLAG_ERROR_STACK) != 0 ? readErrorStack(msg) : null;
        if (LOGGING) LOGGER.log(Level.FINEST, "Reply type [{0}] error [{1}] V bytes [{2}]",
                new Object[]{new Short(r.type), new Integer(r.error), new Integer(r.numVBytes)});
        return r;
    }

    private static ErrorStackEntry[] readErrorStack(ByteBuffer msg) {
        int count = msg.getInt();
        // Every entry takes at least 12 bytes, which bounds the count before allocation.
        if (count < 0 || count > msg.remaining() / 12) {
            throw new java.nio.BufferUnderflowException();
        }
        ErrorStackEntry[] stack = new ErrorStackEntry[count];
        for (int i = 0; i < count; i++) {
            ErrorStackEntry entry = new ErrorStackEntry(msg.getInt());
            entry.setLineNumber(msg.getInt());
            entry.setSourceFile(ByteUtil.getString(msg, -1, true));
            int params = msg.getInt();
            for (int j = 0; j < params; j++) {
                String name = ByteUtil.getString(msg, -1, true);
                entry.addParameter(name, ByteUtil.getString(msg, -1, true));
            }
            stack[i] = entry;
        }
        return stack;
    }

    /**
     * Reads the V block announced by r into a new buffer, flipped for reading.
     */
    protected final ByteBuffer readVBlock(Response r) throws IOException {
        if (r.numVBytes < 0) {
            throw new IOException("Invalid response size [" + r.numVBytes + "]");
        }
        ByteBuffer bb = ByteUtil.allocate(r.numVBytes);
        long t0 = _statistics != null ? _statistics.time() : 0L;
        long m = readAll(bb);
        if (_statistics != null) {
            _statistics.update(NetStatistics.NET_BYTES_READ, m);
            _statistics.updateTime(NetStatistics.NET_READ_TIME, t0);
        }
        bb.flip();
        return bb;
    }

    /**
     * Reads one framed message when buffer is _enetmsg or the buffer built by createRequest; the
     * message then lies in [0, limit) with position at limit. _enetmsg is replaced by a larger
     * buffer when the message does not fit. Any other buffer is filled to its limit.
     *
     * @return the number of bytes read
     */
    protected final int readAll(ByteBuffer buffer) throws IOException {
        if (buffer != _enetmsg && buffer != _created) {
            return fill(buffer);
        }
        buffer.clear();
        buffer.limit(HEADER_SIZE);
        int n = fill(buffer);
        int length = buffer.getInt(0);
        if (length < HEADER_SIZE || length > MAX_MESSAGE_SIZE) {
            throw new IOException("Invalid message length [" + length + "]");
        }
        if (length > buffer.capacity()) {
            if (buffer != _enetmsg) {
                throw new IOException("Message length [" + length + "] exceeds buffer");
            }
            ByteBuffer larger = ByteUtil.allocateDirect(length);
            buffer.flip();
            larger.put(buffer);
            _enetmsg = larger;
            buffer = larger;
        }
        buffer.limit(length);
        return n + fill(buffer);
    }

    private int fill(ByteBuffer buffer) throws IOException {
        int n = 0;
        while (buffer.hasRemaining()) {
            int r = _sc.read(buffer);
            if (r < 0) {
                throw new EOFException("Connection closed by peer");
            }
            n += r;
        }
        return n;
    }

    /**
     * Writes the buffer's remaining bytes.
     *
     * @return the number of bytes written
     */
    protected final int writeAll(ByteBuffer buffer) throws IOException {
        int n = 0;
        while (buffer.hasRemaining()) {
            n += _sc.write(buffer);
        }
        return n;
    }

    public int getError() {
        return _error;
    }

    /** Null when the reply carried no error stack. */
    public ErrorStackEntry[] getErrorStack() {
        return _errorStack;
    }

    public long[] getFailedObjects() {
        return null;
    }

    public long[] getUniqueIndexViolations() {
        return null;
    }

    public long[] getObjectsNotFoundLoids() {
        return null;
    }

    public long[] getResultObjects() {
        return null;
    }

    public Set<NetObject> getObjectsNotFound() {
        return null;
    }

    public NetObject getNetObject() {
        return null;
    }

    public NetObject[] getNetObjects() {
        return null;
    }

    public boolean isRecoveryPending() {
        return false;
    }

    public int[] getColumnDescriptions() {
        return null;
    }

    public int[] getRepFactors() {
        return null;
    }

    public int[] getProperties() {
        return null;
    }

    public int[] getTypeIds() {
        return null;
    }

    public Object[] getProjectionResults() {
        return null;
    }

    public DBActivityInfo getActivityInfo() {
        return null;
    }

    public IndexDescription[] getIndexesAndClear() {
        return null;
    }

    public int getNumOfColumns() {
        return 0;
    }

    public int getResultId() {
        return -1;
    }

    public long getLOID() {
        return 0L;
    }

    public int getSchemaVersion() {
        return 0;
    }
}
