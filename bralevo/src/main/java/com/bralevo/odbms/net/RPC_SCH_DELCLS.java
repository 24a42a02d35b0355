package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <P>
 * Remove a class name from the schema class directory on the OBE.
 * </P>
 */
public final class RPC_SCH_DELCLS extends RPC
{
 /**
  * The number fail-over replay records this request under.
  */
 public static final int TYPE = -4;

 private static final boolean LOGGING =
  PackageHelper.isLoggable(RPC_SCH_DELCLS.class);

 private static final String LOGNAME = RPC_SCH_DELCLS.class.getName();

 private final String _name;

 private final long _loid;

 /**
  * @param name       The class name.
  * @param loid       The class object LOID.
  * @param statistics If not null, updated with how this instance behaves.
  */
 public RPC_SCH_DELCLS(final SocketChannel sc, final String name,
                       final long loid, final NetStatistics statistics)
 {
  super(sc, statistics);
  if (LOGGING)
   LOGGER.entering(LOGNAME, "RPC_SCH_DELCLS",
                   new Object[]{name, DatastoreLoid.asString(loid)});
  if (_statistics != null)
   _statistics.entering(this);
  _name = name;
  _loid = loid;
  if (LOGGING)
   LOGGER.exiting(LOGNAME, "RPC_SCH_DELCLS");
 }

 @Override
 public final void send()
   throws IOException
 {
  if (LOGGING) LOGGER.entering(LOGNAME, "send");
  initializeRequest(1, (short) 33, false, null, null, _loid);
  ByteUtil.putString(_enetmsg, _name, -1);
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
