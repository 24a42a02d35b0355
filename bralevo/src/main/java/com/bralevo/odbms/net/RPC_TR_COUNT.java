package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <P>
 * Return the number of open transactions on the server.
 * </P>
 */
public final class RPC_TR_COUNT extends RPC
{

 /**
  * The logging flag shared by all instances of this class.
  */
 private static final boolean LOGGING =
  PackageHelper.isLoggable(RPC_TR_COUNT.class);

 /**
  * The name used in writing to the logger associated with this class.
  */
 private final static String LOGNAME = RPC_TR_COUNT.class.getName();

 /**
  * The number of transactions open.
  */
 private int _count;

 /**
  * <P>
  * This method creates a new instance of this class and associates it with its
  * owning driver instance.
  * </P>
  * @param sc         The low level socket abstraction, which is wrapped by Net
  *                   and NetDirect.
  * @param statistics If not null then we should update the statistics object
  *                   with how this instance behaves.
  */
 public RPC_TR_COUNT(SocketChannel sc, NetStatistics statistics)
 {
  // Statistics opened here are closed only in receive, so each instance serves one send and
  // receive pair.
  super(sc, statistics);
  if (LOGGING)
   LOGGER.entering(LOGNAME,
                   "RPC_TR_COUNT");
  // Update status for new request
  if (_statistics != null)
   _statistics.entering(this);
  if (LOGGING)
   LOGGER.exiting(LOGNAME, "RPC_TR_COUNT");
 }

 /**
  * <P>
  * Send the request we encoded in our constructor to the OBE.
  * </P>
  * @exception IOException It is possible that the socket we are writing on will
  *                        fail to be written or flushed.
  */
 @Override
 public final void send()
   throws IOException
 {
  long len;
  long time;

  if (LOGGING)
   LOGGER.entering(LOGNAME,
                   "send");
  if (LOGGING) LOGGER.info("Sending request");
  // Time is sampled before encoding, so the recorded send time includes building the request as
  // well as the write.
  time = _statistics != null ? _statistics.time() : 0;
  // Put all of the data together
  initializeRequest(1,
                    (short) 20,
                    false,
                    new int[]{1},
                    null,
                    0L);
  finalizeRequest();
  len = writeAll(_enetmsg);
  if (_statistics != null) {
   _statistics.update(NetStatistics.NET_BYTES_WRITTEN, len);
   _statistics.updateTime(NetStatistics.NET_WRITE_TIME, time);
  }
 }

 /**
  * <P>
  * Receive the remote methods response to our request and determine if the
  * remote site was successful in completing our request.
  * </P>
  * @return The error that was returned from the OBE or 0, if there was no
  *         error.
  * @exception IOException Unable to read a response from the neutral data
  *                        manager, the response was truncated or a response
  *                        that didn't match the request was detected. This is a
  *                        serious situation and normally indicates that the
  *                        socket is no longer usable.
  */
 @Override
 public final int receive()
   throws IOException
 {
  long len;
  long methodTime;
  RPC.Response response;

  if (LOGGING) LOGGER.finest("Reading response from OBE");
  methodTime = _statistics != null ? _statistics.time() : 0;
  // clear resets position and limit so the reply overwrites the request in the same buffer.
  _enetmsg.clear();
  len = readAll(_enetmsg);
  if (_statistics != null) {
   _statistics.update(NetStatistics.NET_BYTES_READ, len);
   _statistics.updateTime(NetStatistics.NET_READ_TIME, methodTime);
  }
  // Preprocess response and then print output
  response = initResponse();
  // _count is taken only when _error is 0; on error it keeps its earlier value, 0 on a fresh
  // instance, so getCount means something only after a successful receive.
  if (LOGGING) LOGGER.info("Received response");
  // Process response based on it method
  if (_error == 0) {
   // Collect additional information from the response
   _count = response.msgs4Bytes[0];
   if (LOGGING)
    LOGGER.log(Level.INFO, "Transaction count is [{0}]", new Integer(_count));
  }
  // Finish stat stuff
  if (_statistics != null) {
   _statistics.update(NetStatistics.NET_RPC, 1L);
   _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
   _statistics.exiting(this);
  }
  if (LOGGING)
   LOGGER.exiting(LOGNAME,
                  "send",
                  new Integer(_error));
  return _error;
 }

 /**
  * <P>
  * Return the number of open transactions on the server.
  * </P>
  * @return The requested count.
  */
 public final int getCount()
 {
  return _count;
 }

}
