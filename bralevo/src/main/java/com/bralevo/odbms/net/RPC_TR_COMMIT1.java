package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * <P>
 * Use at the end of each transaction. This method sends the first phase of the
 * commit for this transaction.
 * </P>
 */
public final class RPC_TR_COMMIT1 extends StreamedRPC
{

 /**
  * The OBE protocol number for this type of message.
  */
 public static final int TYPE = 11;

 /**
  * The logging flag shared by all instances of this class.
  */
 private static final boolean LOGGING =
  PackageHelper.isLoggable(RPC_TR_COMMIT1.class);

 /**
  * The name used in writing to the logger associated with this class.
  */
 private final static String LOGNAME = RPC_TR_COMMIT1.class.getName();

 /**
  * <P>
  * This method creates a new instance of this class and associates it with its
  * owning driver instance.
  * </P>
  * @param sc The low level socket abstraction, which is wrapped by Net and
  *           NetDirect.
  */
 public RPC_TR_COMMIT1(SocketChannel sc)
 {
  super(sc);
 }

 /**
  * <P>
  * This method combines the initialization and the request phase together to
  * have type specific initialization followed by a send. Use it to initialize
  * the instance and then call this method to do the send phase. This way we
  * minimize the entry points into the class while all members can still be
  * final.
  * </P>
  * @param transaction The logical object identifier of the transaction to use
  *                    for the transaction. Be sure this value is valid.
  * @param statistics  If not null then we should update the statistics object
  *                    with how this instance behaves.
  */
 public void initialize(final long transaction, final NetStatistics statistics)
 {
  // Statistics opened here by entering are closed in complete, so initialize and complete must be
  // paired on each use.
  if (LOGGING)
   LOGGER.entering(LOGNAME,
                   "RPC_TR_COMMIT1",
                   DatastoreLoid.asString(transaction));
  // Initialize streamed stuff
  initialize(statistics);
  // Update status for new request
  if (_statistics != null) {
   _statistics.entering(this);
  }
  if (LOGGING) LOGGER.log(Level.INFO, "Initializing [{0}]", getClass().getName());
  // Send the request to the OBE
  initializeRequest(1,
                    (short) 9,
                    false,
                    null,
                    null,
                    transaction);
  // There is no additional information to pass
  finalizeRequest();
  // The request is only the header with the transaction LOID; no payload follows.
  if (LOGGING)
   LOGGER.exiting(LOGNAME, "RPC_TR_COMMIT1");
 }

 /**
  * <P>
  * Complete the operation and have the caller receive the error code.
  * </P>
  * @return The error code for the operation.
  * @exception IOException If any problems arise doing the read with the socket.
  */
 @Override
 public int complete()
   throws IOException
 {
  // Unlike the other complete methods shown, this one is not final, so a subclass may override it.
  if (LOGGING)
   LOGGER.entering(LOGNAME, "complete");
  // initResponse runs before _error is returned and before statistics close.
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
