package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <P>
 * Look up the class object LOID of a class name in the schema class directory on the OBE.
 * </P>
 */
public final class RPC_SCH_GETCLS extends RPC
{
 private static final boolean LOGGING =
  PackageHelper.isLoggable(RPC_SCH_GETCLS.class);

 private static final String LOGNAME = RPC_SCH_GETCLS.class.getName();

 private final String _name;

 /**
  * 0 until a reply without error has been read.
  */
 private long _loid;

 /**
  * @param name       The class name.
  * @param statistics If not null, updated with how this instance behaves.
  */
 public RPC_SCH_GETCLS(final SocketChannel sc, final String name,
                       final NetStatistics statistics)
 {
  super(sc, statistics);
  if (LOGGING)
   LOGGER.entering(LOGNAME, "RPC_SCH_GETCLS", name);
  if (_statistics != null)
   _statistics.entering(this);
  _name = name;
  if (LOGGING)
   LOGGER.exiting(LOGNAME, "RPC_SCH_GETCLS");
 }

 @Override
 public final void send()
   throws IOException
 {
  if (LOGGING) LOGGER.entering(LOGNAME, "send");
  initializeRequest(1, (short) 31, false, null, null, 0L);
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
  Response r = initResponse();
  if (_error == 0) {
   // The class object LOID comes back as the header loid.
   _loid = r.loid;
   if (LOGGING) LOGGER.log(Level.FINER, "Class object is [{0}]", DatastoreLoid.asString(_loid));
  }
  if (_statistics != null) {
   _statistics.update(NetStatistics.NET_RPC, 1L);
   _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
   _statistics.exiting(this);
  }
  if (LOGGING) LOGGER.exiting(LOGNAME, "receive", new Integer(_error));
  return _error;
 }

 @Override
 public final long getLOID()
 {
  return _loid;
 }
}
