package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <P>
 * Set the session name on the server.
 * </P>
 */
public final class RPC_SET_SESSION_NAME extends StreamedRPC
{

 /**
  * The OBE protocol number for this type of message.
  */
 public static final int TYPE = 14;

 private static final boolean LOGGING =
  PackageHelper.isLoggable(RPC_SET_SESSION_NAME.class);

 private static final String LOGNAME = RPC_SET_SESSION_NAME.class.getName();

 /**
  * <P>
  * This method creates a new instance of this class and associates it with its
  * owning driver instance.
  * </P>
  * @param sc The low level socket abstraction, which is wrapped by Net and
  *           NetDirect.
  */
 public RPC_SET_SESSION_NAME(final SocketChannel sc)
 {
  super(sc);
 }

 /**
  * The request is fully encoded here. Statistics opened by entering are closed in complete. A null
  * sessionName throws NullPointerException at length(), after the request header has been started.
  */
 public void initialize(final String sessionName, final NetStatistics statistics)
 {
  if (LOGGING)
   LOGGER.entering(LOGNAME, "RPC_SET_SESSION_NAME");
  // Initialize streamed stuff
  initialize(statistics);
  // Update status for new request
  if (_statistics != null) {
   _statistics.entering(this);
  }
  if (LOGGING) LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);
  // Send the request to the OBE
  initializeRequest(2, (short) 183, false, null, null, 0L);
  // Names of 32 characters or more are cut to 31
  String sName = sessionName;
  // For example, a 40 character name is sent as its first 31 characters; 31 or fewer go unchanged.
  if (sessionName.length() >= 32)
   sName = sessionName.substring(0, 31);
  ByteUtil.putString(_enetmsg, sName, -1);
  finalizeRequest();
  if (LOGGING)
   LOGGER.exiting(LOGNAME, "RPC_SET_SESSION_NAME");
 }

 /**
  * <P>
  * Continuation of read for responses where the remote system can send lots of
  * data.
  * </P>
  * @exception IOException If any problems arise doing the read with the socket.
  */
 @Override
 public final void read()
   throws IOException
 {
  int size = 0;
  long time;

  if (LOGGING)
   LOGGER.entering(LOGNAME, "read");
  time = _statistics != null ? _statistics.time() : 0;
  // With no room left in the buffer nothing is read, initResponse is skipped, and 0 bytes are
  // counted.
  if (_enetmsg.hasRemaining()) {
   size = readAll(_enetmsg);
   if (_statistics != null) {
    _statistics.updateTime(NetStatistics.NET_READ_TIME, time);
   }
   initResponse();
  }
  if (_statistics != null) {
   _statistics.update(NetStatistics.NET_BYTES_READ, size);
  }
  if (LOGGING) LOGGER.log(Level.FINEST, "[{0}] bytes read", new Long(size));
  if (LOGGING)
   LOGGER.exiting(LOGNAME, "read");
 }

 /**
  * <P>
  * Complete the batch mode operation and have the caller receive the error
  * code.
  * </P>
  * @return The error code for the operation.
  * @exception IOException If any problems arise doing the read with the socket.
  */
 @Override
 public final int complete()
   throws IOException
 {
  // complete does no I/O of its own; it closes statistics and returns _error as left after read.
  if (LOGGING)
   LOGGER.entering(LOGNAME, "complete");
  if (LOGGING) LOGGER.info("Completed");
  if (_statistics != null) {
   _statistics.update(NetStatistics.NET_RPC, 1L);
   _statistics.updateTime(NetStatistics.NET_RPC_TIME,
                          _startTime);
   _statistics.exiting(this);
  }
  if (LOGGING)
   LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
  return _error;
 }

}
