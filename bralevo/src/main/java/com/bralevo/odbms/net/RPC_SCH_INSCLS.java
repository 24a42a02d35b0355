package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <P>
 * Add information about a single class to the schema on the OBE.
 * </P>
 */
public final class RPC_SCH_INSCLS extends RPC
{
 /**
  * The OBE protocol number for this type of message.
  */
 public static final int TYPE = -3;

 /**
  * The logging flag shared by all instances of this class.
  */
 private static final boolean LOGGING =
  PackageHelper.isLoggable(RPC_SCH_INSCLS.class);

 /**
  * The name used in writing to the logger associated with this class.
  */
 private static final String LOGNAME = RPC_SCH_INSCLS.class.getName();

 /**
  * The metaData to add (in format that OBE understands).
  */
 private final String _name;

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
  * @param metaData The MetaData to add to OBE Schema..
  * @param loid The schema definition object LOID for the schema we want to
  *             modify.
  * @param statistics If not null then we should update the statistics object
  *                   with how this instance behaves.
  */
 public RPC_SCH_INSCLS(final SocketChannel sc, final String metaData,
                       final long loid, final NetStatistics statistics)
 {
  // Statistics opened here by entering are closed only by exiting at the end of receive, so each
  // instance serves one send and receive pair.
  super(sc, statistics);
  if (LOGGING)
   LOGGER.entering(LOGNAME, "RPC_SCH_INSCLS",
                   new Object[]{metaData, DatastoreLoid.asString(loid)});
  // Update status for new request
  if (_statistics != null)
   _statistics.entering(this);
  // Nothing checks the metadata for null or empty here; send writes it as given.
  _name = metaData;
  _loid = loid;
  if (LOGGING)
   LOGGER.exiting(LOGNAME, "RPC_SCH_INSCLS");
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
  // The request is encoded here rather than in the constructor, from _loid and _name.
  long len;
  long time;

  if (LOGGING) LOGGER.entering(LOGNAME, "send");
  if (LOGGING) LOGGER.info("Sending request");
  // Put all of the data together
  initializeRequest(1, (short) 32, false, null, null, _loid);
  // Write in the class metadata.
  ByteUtil.putString(_enetmsg, _name, -1);
  // finalizeRequest must follow the last put and come before writeAll.
  finalizeRequest();
  // Time is sampled just before the write, so the recorded send time covers the socket write only.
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
  // clear resets position and limit, so the reply overwrites the request bytes from the start of
  // the same buffer.
  _enetmsg.clear();
  methodTime = _statistics != null ? _statistics.time() : 0;
  len = readAll(_enetmsg);
  if (_statistics != null) {
   _statistics.update(NetStatistics.NET_BYTES_READ, len);
   _statistics.updateTime(NetStatistics.NET_READ_TIME, methodTime);
  }
  // Preprocess response and then print output
  initResponse();
  // initResponse has already run by here, so the reply is processed before statistics close and
  // _error is returned.
  if (LOGGING) LOGGER.info("Received response");
  if (_statistics != null) {
   _statistics.update(NetStatistics.NET_RPC, 1L);
   _statistics.updateTime(NetStatistics.NET_RPC_TIME,
                          _startTime);
   _statistics.exiting(this);
  }
  if (LOGGING) LOGGER.exiting(LOGNAME, "send", new Integer(_error));
  return _error;
 }
}
