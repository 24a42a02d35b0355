/*
 * Builds the generic-utility request that creates an index. initialize stores the index
 * description and registers request id 23. writeDataToBuffer serializes that description for the
 * server. readDataFromBuffer only rewinds the reply and hex-dumps it when logging is on, reading
 * no fields from it.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.util.HexDump;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class RPC_CREATE_INDEX extends UtGenericRPC {

  public static final int TYPE = 19;
  // RpcId
  public static final int UT_GENERIC_CREATE_INDEX = 23;

  /*Version of request content (IndexDescription) to be supported.
   * */
  public static final int RPC_MANAGE_INDEX_CREATE_VERSION = 1;

  /*Describe index to be created, with all neccessary information.
   * */
  private IndexDescriptionImpl indexInfo = new IndexDescriptionImpl();

  private final int serverProtocolVersion;

  /**
   * The stored server version picks the serialization format used later by writeDataToBuffer; it
   * cannot change after construction.
   */
  public RPC_CREATE_INDEX(SocketChannel sc, int serverProtocolVersion) {
    super(sc);
    this.serverProtocolVersion = serverProtocolVersion;
  }

  public void initialize(IndexDescription index, NetStatistics statistics) {
    // The cast throws ClassCastException when the description is not an IndexDescriptionImpl.
    indexInfo = (IndexDescriptionImpl)index;
    initializeRpc(UT_GENERIC_CREATE_INDEX, statistics);
  }

  @Override
  public void readDataFromBuffer() {
    readbuffer.rewind();
    if (LOGGING) {
      byte stufftoread[] = new byte[readbuffer.limit()];
      readbuffer.duplicate().get(stufftoread);
      LOGGER.log(Level.FINER, "[{0}] \nreceived buffer: \n{1}",
              new Object[]{getClass(), HexDump.toHex(stufftoread)});
      LOGGER.log(Level.FINER, "BufferSize=[{0}]", new Integer(
                  readbuffer.capacity()));
    }

  }

  @Override
  public void writeDataToBuffer() {

    // The flag is true only for servers at protocol version 805 or above: 805 gives true, 800
    // gives false.
    writebuffer = indexInfo.serializeTo(serverProtocolVersion
        >= 805);
    // The size comes from the buffer's capacity, not from its position or limit.
    writeBufferSize = writebuffer.capacity();

    if (LOGGING) {
      byte stufftowrite[] = new byte[writebuffer.limit()];
      ByteBuffer dup = writebuffer.duplicate();
      dup.rewind();
      dup.get(stufftowrite);

      LOGGER.log(Level.FINER, "[{0}] \nsending buffer...: \n{1}",
              new Object[]{getClass(), HexDump.toHex(stufftowrite)});
      LOGGER.log(Level.FINER, "BufferSize=[{0}]", new Integer(
                  writeBufferSize));
    }


  }
}
