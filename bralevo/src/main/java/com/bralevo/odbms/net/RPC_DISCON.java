package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Disconnect RPC. Just sends end of connection to disconnect
 * connection.
 *
 */
public final class RPC_DISCON extends RPC {

  private static final boolean LOGGING = PackageHelper.isLoggable(
      RPC_DISCON.class);
  private static final String LOGNAME = RPC_DISCON.class.getName();

  /**
   * Disconnect from OBE.
   */
  public RPC_DISCON(SocketChannel sc) {
    super(sc);
    if(LOGGING) LOGGER.entering(LOGNAME, "RPC_DISCON");
    if(LOGGING) LOGGER.exiting(LOGNAME, "RPC_DISCON");
  }

  /**
   * Send. Send signal to shutdown connection.
   */
  @Override
  public void send() throws IOException {
    if(LOGGING) LOGGER.entering(LOGNAME, "send");
    if(LOGGING) LOGGER.info("Sending request");
    // Request type 2 carries no arguments and no body.
    initializeRequest(1, (short) 2, false, null,
        null, 0L);
    finalizeRequest();
    if(LOGGING) LOGGER.finest("Writing request to OBE");
    writeAll(_enetmsg);
  }

  /**
   * Receive. Reads OBE response. Close socket channel.
   */
  @Override
  public int receive() throws IOException {
    if(LOGGING) LOGGER.finest("Reading response from OBE");
    _enetmsg.clear();
    readAll(_enetmsg);
    // Only sets _error; the reply carries nothing else used here.
    initResponse();
    if(LOGGING) LOGGER.info("Received response");
    // The channel is closed whatever _error is, so it cannot be used after this receive.
    _sc.close();
    if(LOGGING) LOGGER.exiting(LOGNAME, "send");
    return _error;
  }

}
