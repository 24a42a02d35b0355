/*
 * Serves as the base for RPCs whose request may carry a payload stream after the fixed message,
 * and as a factory that builds one instance of each such RPC on a channel. send writes the message
 * buffer and then the stream. receive reads the reply into the message buffer and hands it to the
 * subclass's complete, which decides the error code. When a statistics object is present, byte
 * counts and times for both directions are added to it.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Base abstract class used to handle streams.
 */
public abstract class StreamedRPC extends RPC {

    /**
     * This is the size of the table built by getRPCs, so every TYPE constant used there must be
     * below 25 or the store throws ArrayIndexOutOfBoundsException.
     */
    private static final int MAX_TYPE = 25;

	private static final boolean LOGGING =
		PackageHelper.isLoggable(StreamedRPC.class);    
	private static final String LOGNAME = StreamedRPC.class.getName();    


	/**
     * Stream to read/write from/to.
     */
    protected ByteBuffer _stream;
	
	protected StreamedRPC(SocketChannel sc) {
		super(sc);
	}

    /**
     * Builds a table indexed by each RPC class's TYPE value, so a caller can pick the handler by
     * type code. All 25 instances share the same channel, and the protocol version goes only to
     * the constructors that take it. A slot that no class claims stays null, and if two classes
     * shared a TYPE only the later one would remain.
     */
    public static StreamedRPC[] getRPCs(SocketChannel sc, int serverProtocolVersion) {
        StreamedRPC[] rpcs = new StreamedRPC[MAX_TYPE];
        rpcs[RPC_OBJ_DELETE.TYPE] = new RPC_OBJ_DELETE(sc);
        rpcs[RPC_OBJ_GLOCK.TYPE] = new RPC_OBJ_GLOCK(sc);
        rpcs[RPC_OBJ_GREAD.TYPE] = new RPC_OBJ_GREAD(sc);
        rpcs[RPC_OBJ_GWRITE.TYPE] = new RPC_OBJ_GWRITE(sc);
        rpcs[RPC_OBJ_LOCK.TYPE] = new RPC_OBJ_LOCK(sc);
        rpcs[RPC_OBJ_RD.TYPE] = new RPC_OBJ_RD(sc);
        rpcs[RPC_QRY_EXECUTE.TYPE] = new RPC_QRY_EXECUTE(sc);
        rpcs[RPC_TR_BEGIN.TYPE] = new RPC_TR_BEGIN(sc, serverProtocolVersion);
        rpcs[RPC_TR_BEGLOG.TYPE] = new RPC_TR_BEGLOG(sc, serverProtocolVersion);
        rpcs[RPC_TR_COMLOG.TYPE] = new RPC_TR_COMLOG(sc);
        rpcs[RPC_TR_COMMIT.TYPE] = new RPC_TR_COMMIT(sc);
        rpcs[RPC_TR_COMMIT1.TYPE] = new RPC_TR_COMMIT1(sc);
        rpcs[RPC_TR_DONELOG.TYPE] = new RPC_TR_DONELOG(sc);
        rpcs[RPC_TR_ROLLBACK.TYPE] = new RPC_TR_ROLLBACK(sc);
        rpcs[RPC_SET_SESSION_NAME.TYPE] = new RPC_SET_SESSION_NAME(sc);
        rpcs[RPC_GET_DBSTATUS.TYPE] = new RPC_GET_DBSTATUS(sc);
        rpcs[RPC_ACTIVITY_INFO.TYPE] = new RPC_ACTIVITY_INFO(sc);
        rpcs[RPC_QRY_FETCH.TYPE] = new RPC_QRY_FETCH(sc);
        rpcs[RPC_QRY_CLOSE.TYPE] = new RPC_QRY_CLOSE(sc);
        rpcs[RPC_CREATE_INDEX.TYPE] = new RPC_CREATE_INDEX(sc, serverProtocolVersion);
        rpcs[RPC_DELETE_INDEX.TYPE] = new RPC_DELETE_INDEX(sc, serverProtocolVersion);
        rpcs[RPC_GET_COMPOUND_INDEX.TYPE] = new RPC_GET_COMPOUND_INDEX(sc, serverProtocolVersion);
        rpcs[RPC_SET_DB_PARAMETER.TYPE] = new RPC_SET_DB_PARAMETER(sc);
        rpcs[RPC_TR_ATTACH_XID.TYPE] = new RPC_TR_ATTACH_XID(sc);
        rpcs[RPC_TR_DETACH_XID.TYPE] = new RPC_TR_DETACH_XID(sc);

        return rpcs;
    }

    /**
     * Writes the RPC's request.
     * @throws IOException
     */
    public final void send() throws IOException {
		if (LOGGING) LOGGER.entering(LOGNAME, "send");
        write();
		if (LOGGING) LOGGER.exiting(LOGNAME, "send");
    }

    /**
     * Reads the response and then calls {@link #complete}.
	 * @return <tt>0</tt> if operation was successful
	 *         <tt>&gt 0</tt> if an error occurred
     * @throws IOException
     */
    public final int receive() throws IOException {
		if (LOGGING) LOGGER.entering(LOGNAME, "receive");
        // The reply must be fully read before complete parses it.
        read();
        int error = complete();
		if (LOGGING) LOGGER.exiting(LOGNAME, "receive",new Integer(error));
        return error;
    }

    public void read() throws IOException {
		if (LOGGING) LOGGER.entering(LOGNAME, "read");
		long d = 0, l;
		if (_statistics != null) {
			d = _statistics.time();
		}
        // Reads into _enetmsg from its current position; write clears the buffer after sending,
        // and that is what leaves it ready for this read.
        l = readAll(_enetmsg);
		if (_statistics != null) {
			_statistics.update(NetStatistics.NET_BYTES_READ, l);
			_statistics.updateTime(NetStatistics.NET_READ_TIME, d);
		}
		if (LOGGING) LOGGER.log(Level.FINEST,"[{0}] bytes read",new Integer((int)l));
		if (LOGGING) LOGGER.exiting(LOGNAME, "read");
    }

    public void write() throws IOException {
		if (LOGGING) LOGGER.entering(LOGNAME, "write");
		long d = 0, l = 0;
		if (_statistics != null) {
			d = _statistics.time();
		}
        // The fixed message goes first and the stream after it, so the header precedes the payload
        // on the wire; each is skipped when it is empty.
        if (_enetmsg.hasRemaining()) {
            l = writeAll(_enetmsg);
            // Clearing resets the buffer for reuse by the next response or request.
            _enetmsg.clear();
        }

        if (_stream != null && _stream.hasRemaining()) {
            // l accumulates, so the statistic counts both buffers; 64 header bytes plus 200 stream
            // bytes records 264.
            l += writeAll(_stream);
            _stream.clear();
        }
		if (_statistics != null) {
			_statistics.update(NetStatistics.NET_BYTES_WRITTEN, l);
			_statistics.updateTime(NetStatistics.NET_WRITE_TIME, d);
		}
		if (LOGGING) LOGGER.log(Level.FINEST,"[{0}] bytes written", new Long(l));
		if (LOGGING) LOGGER.exiting(LOGNAME, "write");
    }


    /**
 	* Check response for errors and set up any objects in the response.
    *
 	* @return <tt>0</tt> if operation was successful
 	*         <tt>&gt 0</tt> if an error occurred
 	* @throws IOException
 	*/
	public abstract int complete() throws IOException;
	
}
