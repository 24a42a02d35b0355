package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <P>
 * Add an index on a field in the schema on the OBE. Used when the server does not take the
 * compound index RPCs.
 * </P>
 */
public final class RPC_SCH_CRTIDX extends RPC
{
 /**
  * The OBE protocol number for this type of message.
  */
 public static final int TYPE = -1;

 private static final boolean LOGGING =
  PackageHelper.isLoggable(RPC_SCH_CRTIDX.class);

 private static final String LOGNAME = RPC_SCH_CRTIDX.class.getName();

 private final String _fieldName;

 /**
  * The index mask, sent as the only 4-byte argument.
  */
 private final int[] _type;

 /**
  * The schema definition object LOID.
  */
 private final long _loid;

 /**
  * @param fieldName  The name of the field to index.
  * @param loid       The schema definition object LOID of the class.
  * @param type       The index mask.
  * @param statistics If not null, updated with how this instance behaves.
  */
 public RPC_SCH_CRTIDX(final SocketChannel sc, final String fieldName,
                       final long loid, final int type,
                       final NetStatistics statistics)
 {
  super(sc, statistics);
  if (LOGGING)
   LOGGER.entering(LOGNAME, "RPC_SCH_CRTIDX",
                   new Object[]{fieldName, DatastoreLoid.asString(loid)});
  if (_statistics != null)
   _statistics.entering(this);
  _fieldName = fieldName;
  _type = new int[]{type};
  _loid = loid;
  if (LOGGING)
   LOGGER.exiting(LOGNAME, "RPC_SCH_CRTIDX");
 }

 @Override
 public final void send()
   throws IOException
 {
  if (LOGGING) LOGGER.entering(LOGNAME, "send");
  initializeRequest(1, (short) 34, false, _type, null, _loid);
  ByteUtil.putString(_enetmsg, _fieldName, -1);
  finalizeRequest();
  long time = _statistics != null ? _statistics.time() : 0;
  long len = writeAll(_enetmsg);
  if (_statistics != null) {
   _statistics.update(NetStatistics.NET_BYTES_WRITTEN, len);
   _statistics.updateTime(NetStatistics.NET_WRITE_TIME, time);
  }
 }

 @Override
 public final int receive()
   throws IOException
 {
  if (LOGGING) LOGGER.finest("Reading response from OBE");
  _enetmsg.clear();
  long methodTime = _statistics != null ? _statistics.time() : 0;
  long len = readAll(_enetmsg);
  if (_statistics != null) {
   _statistics.update(NetStatistics.NET_BYTES_READ, len);
   _statistics.updateTime(NetStatistics.NET_READ_TIME, methodTime);
  }
  initResponse();
  if (_statistics != null) {
   _statistics.update(NetStatistics.NET_RPC, 1L);
   _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
   _statistics.exiting(this);
  }
  if (LOGGING) LOGGER.exiting(LOGNAME, "receive", new Integer(_error));
  return _error;
 }

}
