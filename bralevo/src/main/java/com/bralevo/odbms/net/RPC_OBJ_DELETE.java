package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Delete an object.
 *
 */
public final class RPC_OBJ_DELETE extends StreamedRPC {

  public static final int TYPE = 0;

  private static final boolean LOGGING = PackageHelper.isLoggable(
      RPC_OBJ_DELETE.class);

  private static final String LOGNAME = RPC_OBJ_DELETE.class.getName();
  private static final int SCH_IS_SCHEMA_OBJ = 0x01; //True if objects in req are schema objects

  /**
   * Constructor, please call initialize to setup the actual request.
   */
  public RPC_OBJ_DELETE(SocketChannel sc) {
    super(sc);
  }

  /**
   * Initialize for the given object.
   */
  public void initialize(NetObject obj, NetStatistics statistics) {
    if(LOGGING) LOGGER.entering(LOGNAME, "initialize", obj);
    initialize(statistics);
    if(_statistics != null) _statistics.entering(this);
    if(LOGGING) LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);
    short options = 0;
    // Schema objects must be flagged so the server treats the loid as a schema object.
    if(obj.isSchema())
      options |= SCH_IS_SCHEMA_OBJ;
    // Request type 6. The object is identified only by its loid in the header, so no body is
    // added.
    initializeRequest(1, (short) 6, false, null,
        new short[]{options}, obj._smLoid);
    //No buffer required to be added
    finalizeRequest();
    if(LOGGING) LOGGER.exiting(LOGNAME, "initialize");
  }

  /**
   * Complete delete request.
   */
  @Override
  public final int complete() throws IOException {
    if(LOGGING) LOGGER.entering(LOGNAME, "complete");
    if(LOGGING) LOGGER.info("Completed");
    // Unlike the status RPC, this RPC parses the response here in complete, so _error is only
    // valid after this call.
    initResponse();
    if(_statistics != null) {
      _statistics.update(NetStatistics.NET_RPC, 1L);
      _statistics.updateTime(NetStatistics.NET_RPC_TIME, _startTime);
      _statistics.exiting(this);
    }
    if(LOGGING) LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
    return _error;
  }

}
