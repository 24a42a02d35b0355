package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.util.HexDump;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * An RPC for fetching the complete index description of a compound index file.
 *
 */
public class RPC_GET_COMPOUND_INDEX extends UtGenericRPC {

  public static final int TYPE = 21;
  //RpcId
  public static final int UT_GENERIC_GET_COMPOUND_INDEX = 25;
  //Version of request & responsce conten to be supported
  //(IndexDescription with corresponding FieldDescriptions).
  //Possible mismatch identified by non-matching request versions.
  public static final int RPC_GET_INDEX_INFO_VERSION = 1;

  /*schema class loid must be set
   */
  private long schemaClassLoid;

  /*What to read from server - not sufficient to allocate buffer! */
  private IndexDescriptionImpl[] indexInfo;

  private final int serverProtocolVersion;
  public RPC_GET_COMPOUND_INDEX(SocketChannel sc, int serverProtocolVersion) {
    super(sc);
    this.serverProtocolVersion = serverProtocolVersion;
  }

  public void initialize(long clsLoid, NetStatistics statistics) {
    schemaClassLoid = clsLoid;
    // Reset to empty so that, if no reply is parsed, getIndexesAndClear returns an empty array
    // rather than results from an earlier call.
    indexInfo = new IndexDescriptionImpl[0];
    initializeRpc(UT_GENERIC_GET_COMPOUND_INDEX, statistics);
  }

  @Override
  public void readDataFromBuffer() {

    readbuffer.rewind();
    if (LOGGING) {
      byte stufftoread[] = new byte[readbuffer.limit()];
      readbuffer.duplicate().get(stufftoread);
      LOGGER.log(Level.INFO, "[{0}] \nreceived buffer: \n{1}",
          new Object[]{getClass(), HexDump.toHex(stufftoread)});
    }

    int indexCount = readbuffer.getInt();
    // A negative or zero count gives an empty array, and the loop below does not run.
    indexInfo = new IndexDescriptionImpl[indexCount > 0 ? indexCount : 0];
    for(int i = 0; i < indexCount; i++) {
      indexInfo[i] = new IndexDescriptionImpl();
      // Descriptions are read one after another from the same buffer, so each must consume exactly
      // its own bytes. The layout follows the same 805 rule used when writing.
      indexInfo[i].serializeFrom(readbuffer,
          serverProtocolVersion >= 805);
    }
  }

  @Override
  public void writeDataToBuffer() {
    //set request data to be serialized
    writeBufferSize = 8;
    writebuffer = ByteUtil.allocate(writeBufferSize);
    writebuffer.putLong(schemaClassLoid);

    if (LOGGING) {
      byte stufftowrite[] = new byte[writebuffer.limit()];
      ByteBuffer dup = writebuffer.duplicate();
      dup.rewind();
      dup.get(stufftowrite);
      LOGGER.log(Level.INFO, "[{0}] \nsending buffer...: \n{1}",
          new Object[]{getClass(), HexDump.toHex(stufftowrite)});
    }
  }

  @Override
  public IndexDescription[] getIndexesAndClear() {
    // Hands the array to the caller and drops both references, so a second call returns null.
    IndexDescription[] retval = indexInfo;
    indexInfo = null;
    readbuffer = null;
    return retval;
  }
}
