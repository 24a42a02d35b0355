package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <P>
 * Remove an index from a field in the schema on the OBE.
 * </P>
 */
public final class RPC_SCH_REMIDX extends RPC
{
 /**
  * The OBE protocol number for this type of message.
  */
 public static final int TYPE = -2;

 /**
  * The logging flag shared by all instances of this class.
  */
 private static final boolean LOGGING =
  PackageHelper.isLoggable(RPC_SCH_REMIDX.class);

 /**
  * The name used in writing to the logger associated with this class.
  */
 private static final String LOGNAME = RPC_SCH_REMIDX.class.getName();

 /**
  * The name of the index we want to remove.
  */
 private final String _fieldName;

 /**
  * The parameters that modify the behavior of the request.
  */
 private final int[] _type;

 /**
  * Specifically, the schema definition object LOID.
  */
 private final long _loid;

 /**
  * <P>
  * This method creates a new instance of this class and associates it with its
  * owning driver instance.
  * </P>
  * @param sc The low level socket abstraction, which is wrapped by Net and
  *           NetDirect.
  * @param fieldName The name of the index field that we are removing.
  * @param loid The schema definition object LOID for the schema we want to
  *             modify.
  * @param statistics If not null then we should update the statistics object
  *                   with how this instance behaves.
  * @param type One of the values in the incremental type section of metaobject.
  */
 public RPC_SCH_REMIDX(final SocketChannel sc, final String fieldName,
                       final long loid, final int type,
                       final NetStatistics statistics)
 {
  // Statistics opened here by entering are closed only by exiting in receive, so each instance
  // serves one send and receive pair.
  super(sc, statistics);
  if (LOGGING)
   LOGGER.entering(LOGNAME, "RPC_SCH_CRTIDX",
                   new Object[]{fieldName, DatastoreLoid.asString(loid)});
  // Update status for new request
  if (_statistics != null)
   _statistics.entering(this);
  // Setup storage and quickly copy in parameters
  _fieldName = fieldName;
  // The type goes in a one-element array because initializeRequest takes its integer parameters as
  // an array; send passes it unchanged.
  _type = new int[1];
  _type[0] = type;
  _loid = loid;
  if (LOGGING)
   LOGGER.exiting(LOGNAME, "RPC_SCH_CRTIDX");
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

  if (LOGGING) LOGGER.entering(LOGNAME, "send");
  if (LOGGING) LOGGER.info("Sending request");
  // Put all of the data together
  initializeRequest(1, (short) 35, false, _type, null, _loid);
  // Write in the name of the index field.
  ByteUtil.putString(_enetmsg, _fieldName, -1);
  // finalizeRequest must follow the field name and come before writeAll.
  finalizeRequest();
  // Time is sampled just before the write, so only the socket write is timed.
  time = _statistics != null ? _statistics.time() : 0;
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

  if (LOGGING) LOGGER.finest("Reading response from OBE");
  // clear resets position and limit so the reply is read into the same buffer from its start.
  _enetmsg.clear();
  methodTime = _statistics != null ? _statistics.time() : 0;
  len = readAll(_enetmsg);
  if (_statistics != null) {
   _statistics.update(NetStatistics.NET_BYTES_READ, len);
   _statistics.updateTime(NetStatistics.NET_READ_TIME,
                          methodTime);
  }
  // Preprocess response and then print output
  initResponse();
  // initResponse has already run, so _error reflects the reply.
  if (LOGGING) LOGGER.info("Received response");
  // These calls balance the constructor's entering call; a second receive on one instance would
  // count the operation twice.
  if (_statistics != null) {
   _statistics.update(NetStatistics.NET_RPC, 1L);
   _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
   _statistics.exiting(this);
  }
  if (LOGGING) LOGGER.exiting(LOGNAME, "send", new Integer(_error));
  return _error;
 }

}
