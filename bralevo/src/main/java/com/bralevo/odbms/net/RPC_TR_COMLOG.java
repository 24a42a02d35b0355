package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <P>
 * Use for each transaction. Write the transaction commit log record.
 * </P>
 */
public final class RPC_TR_COMLOG extends StreamedRPC
{

 /**
  * The OBE protocol number for this type of message.
  */
 public static final int TYPE = 9;

 /**
  * The logging flag shared by all instances of this class.
  */
 private static final boolean LOGGING =
  PackageHelper.isLoggable(RPC_TR_COMLOG.class);

 /**
  * The name used in writing to the logger associated with this class.
  */
 private final static String LOGNAME = RPC_TR_COMLOG.class.getName();

 /**
  * <P>
  * This method creates a new instance of this class and associates it with its
  * owning driver instance.
  * </P>
  * @param sc The low level socket abstraction, which is wrapped by Net and
  *           NetDirect.
  */
 public RPC_TR_COMLOG(SocketChannel sc)
 {
  // The initial 256 bytes fit one participant; initialize replaces the buffer when more are
  // needed.
  super(sc);
  _stream = ByteUtil.allocateDirect(256);
 }

 /**
  * <P>
  * This method combines the initialization and the request phase together to
  * have type specific initialization followed by a send. Use it to initialize
  * the instance and then call this method to do the send phase. This way we
  * minimize the entry points into the class while all members can still be
  * final.
  * </P>
  * @param transaction  The logical object identifier of the transaction to use
  *                     for the transaction. Be sure this value is valid.
  * @param participants The new list of participants. The participants cannot be
  *                     null.
  * @param statistics   If not null then we should update the statistics object
  *                     with how this instance behaves.
  */
 public void initialize(final long transaction,
                        final String[] participants,
                        final NetStatistics statistics)
 {
  // Statistics opened here are closed in complete. A null participants array throws
  // NullPointerException at participants.length.
  if (LOGGING)
   LOGGER.entering(LOGNAME,
                   "RPC_TR_COMLOG",
                   DatastoreLoid.asString(transaction));
  // Initialize streamed stuff
  initialize(statistics);
  // Update status for new request
  if (_statistics != null) {
   _statistics.entering(this);
  }
  if (LOGGING) LOGGER.log(Level.INFO, "Initializing [{0}]", getClass().getName());
  // Send the request to the OBE
  initializeRequest(2,
                    (short) 11,
                    true,
                    new int[]{participants.length},
                    null,
                    transaction);
  // Write each participant in to a stream to send along
  if (participants.length * (256) > _stream.capacity()) {
   // Each participant is allotted 256 bytes; for example, 3 participants need 768. An empty array
   // sends no stream bytes.
   _stream = ByteUtil.allocate(participants.length * 256);
  } else
   _stream.clear();
  // The header count is participants.length, so every entry must be written, in array order.
  for (int i = 0; i < participants.length; i++) {
   ByteUtil.putString(_stream, participants[i], 256);
  }
  _stream.flip();
  // After flip, remaining() is the bytes written, e.g. 768 for three participants, and that
  // becomes the stream length.
  finalizeRequest(_stream.remaining());
  if (LOGGING)
   LOGGER.exiting(LOGNAME, "RPC_TR_COMLOG");
 }

 /**
  * <P>
  * Complete the operation and have the caller receive the error code.
  * </P>
  * @return The error code for the operation.
  * @exception IOException If any problems arise doing the read with the socket.
  */
 @Override
 public final int complete()
   throws IOException
 {
  if (LOGGING)
   LOGGER.entering(LOGNAME, "complete");
  initResponse();
  if (LOGGING) LOGGER.info("Completed");
  // Finish stat stuff
  if (_statistics != null) {
   _statistics.update(NetStatistics.NET_RPC, 1L);
   // statistics is enabled
   _statistics.updateTime(NetStatistics.NET_RPC_TIME,
                          _startTime);
   _statistics.exiting(this);
  }
  if (LOGGING)
   LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
  return _error;
 }
}
