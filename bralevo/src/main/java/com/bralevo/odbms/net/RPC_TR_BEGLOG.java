package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <P>
 * Use for each transaction. This method begins a logged transaction on the
 * server and reports whether recovery is pending.
 * </P>
 */
public final class RPC_TR_BEGLOG extends StreamedRPC
{

 /**
  * The OBE protocol number for this type of message.
  */
 public static final int TYPE = 8;

 /**
  * The logging flag shared by all instances of this class.
  */
 private static final boolean LOGGING =
  PackageHelper.isLoggable(RPC_TR_BEGLOG.class);

 /**
  * The name used in writing to the logger associated with this class.
  */
 private final static String LOGNAME = RPC_TR_BEGLOG.class.getName();

 /**
  * The major server protocol version is used to decide what extra info is sent
  * back with each response.
  */
 private final int _serverProtocolVersion;

 /**
  * Is recovery pending.
  */
 private boolean _isRecoveryPending;

 /**
  * The version of the server's metadata. If the server protocol version is too
  * low this will not be set. =0 by default.
  */
 private int _schemaVersion = 0;


 /**
  * <P>
  * This method creates a new instance of this class and associates it with its
  * owning driver instance.
  * </P>
  * @param sc                    The low level socket abstraction, which is
  *                              wrapped by Net and NetDirect.
  * @param serverProtocolVersion The major protocol version of the server we are
  *                              connected to. This is used to decide what extra
  *                              info will be returned with each response.
  */
 public RPC_TR_BEGLOG(SocketChannel sc, final int serverProtocolVersion)
 {
  super(sc);
  _serverProtocolVersion = serverProtocolVersion;
 }

 /**
  * <P>
  * This method combines the initialization and the request phase together to
  * have type specific initialization followed by a send. Use it to initialize
  * the instance and then call this method to do the send phase. This way we
  * minimize the entry points into the class while all members can still be
  * final.
  * </P>
  * @param name        The text string naming the transaction.
  * @param coordinator The text string naming the initiator.
  * @param optimistic  true to start an optimistic transaction; false for a two
  *                    phase commit transaction.
  * @param checkpoint  The check point number to associate with this
  *                    transaction.
  * @param xa          The XA/Jta flag to send with this RPC.
  * @param transaction The logical object identifier of the transaction to use
  *                    for the transaction. Be sure this value is valid.
  * @param statistics  If not null then we should update the statistics object
  *                    with how this instance behaves.
  */
 public void initialize(final String name,
                        final String coordinator,
                        final boolean optimistic,
                        final int checkpoint,
                        final int xa,
                        final byte[] xid,
                        final long transaction,
                        final NetStatistics statistics)
 {
  // Statistics opened here are closed in complete. The recovery flag is reset so a reused instance
  // does not report the previous transaction's state. _schemaVersion is not reset.
  if (LOGGING)
   LOGGER.entering(LOGNAME,
                   "RPC_TR_BEGLOG",
                   new Object[]{name,
                                coordinator,
                                new Boolean(optimistic),
                                new Integer(checkpoint),
                                new Integer(xa),
                                DatastoreLoid.asString(transaction)});
  // re-initialize the recovery pending flag
  _isRecoveryPending = false;
  // Initialize streamed stuff
  initialize(statistics);
  // Update status for new request
  if (_statistics != null) {
   _statistics.entering(this);
  }
  if (LOGGING) LOGGER.log(Level.INFO, "Initializing [{0}]", getClass().getName());
  // Process flags
  int flags = 84;
  if (optimistic) flags |= 0x80;
  // Send the request to the OBE
  initializeRequest(2,
                    (short) 87,
                    false,
                    new int[]{0, xid != null ? xid.length : 0},
                    new short[]{1,
                                (short)checkpoint},
                    transaction);
  // Wire order after the header: a zero long, name, coordinator, transaction LOID, one flag byte,
  // then the XID bytes and xa only with an XID. The second header integer is the XID length and
  // must match. The checkpoint is cast to short, so 40000 becomes -25536.
  _enetmsg.putLong(0);
  String sName = name;
  // For example, a 40 character name is sent as its first 31 characters. A null name throws
  // NullPointerException here.
  if (name.length() >= 32)
   sName = name.substring(0, 31);
  ByteUtil.putString(_enetmsg, sName, -1);
  ByteUtil.putString(_enetmsg, coordinator, -1);
  _enetmsg.putLong(transaction);
  _enetmsg.put((byte)(flags & 0x8f));
  // Without an XID, xa is not sent at all.
  if (xid != null) {
   _enetmsg.put(xid);
   _enetmsg.putInt(xa);
  }
  finalizeRequest();
  if (LOGGING)
   LOGGER.exiting(LOGNAME, "RPC_TR_BEGLOG");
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
  // Recovery counts as pending only when the reply carries at least one 2-byte value and the first
  // is nonzero; otherwise it stays false.
  Response response = initResponse();
  // Check to see if there is any other information
  if (response.num2Bytes > 0) {
   _isRecoveryPending = response.msgs2Bytes[0] != 0;
  }

  // Read for protocol 803 and above even when _error is set; below that the field keeps its
  // earlier value, 0 on a fresh instance.
  if (_serverProtocolVersion >= 803) {
   _schemaVersion = response.msgs4Bytes[0];
  }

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

 /**
  * <P>
  * Are any recovery information pending.
  * </P>
  * @return TRUE if the server reported pending recovery.
  */
 @Override
 public boolean isRecoveryPending()
 {
  return _isRecoveryPending;
 }

 @Override
 public int getSchemaVersion()
 {
  return _schemaVersion;
 }


}
