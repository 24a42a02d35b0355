package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.util.HexDump;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * An RPC for removing an index file from the database. Note that YOU ARE
 * UNABLE to remove a compound index by reference, only by index name.
 *
 */
public class RPC_DELETE_INDEX extends UtGenericRPC {

  public static final int TYPE = 20;

  public static final int UT_GENERIC_DELETE_INDEX = 24;
  public static final int RPC_MANAGE_INDEX_DELETE_VERSION = 1;

  /* Instance of IndexDescription which will describe the index
   * to be deleted (also compound one).
   */
  private IndexDescriptionImpl indexInfo = new IndexDescriptionImpl();

  private final int serverProtocolVersion;

  public RPC_DELETE_INDEX(SocketChannel sc, int serverProtocolVersion) {
    super(sc);
    this.serverProtocolVersion = serverProtocolVersion;
  }

  public void initialize(IndexDescription index, NetStatistics statistics) {
    indexInfo = (IndexDescriptionImpl)index;
    // With no name, the index is identified by its field, which only works for a single field. A
    // compound index without a name is rejected before any request is built.
    if(indexInfo.getIndexName() == null &&
        indexInfo.getFieldDescriptions().length != 1)
      throw new DatastoreException("Compound indexes can be removed only by index name!");
    initializeRpc(UT_GENERIC_DELETE_INDEX, statistics);
  }

  @Override
  public void readDataFromBuffer() {
    //we dont expect data from server
  }

  @Override
  public void writeDataToBuffer() {
    // Same version rule as index creation: 805 or higher selects the newer layout.
    writebuffer = indexInfo.serializeTo(serverProtocolVersion
        >= 805);
    writeBufferSize = writebuffer.capacity();
    if (LOGGING) {
      byte stufftowrite[] = new byte[writebuffer.limit()];
      ByteBuffer dup = writebuffer.duplicate();
      dup.rewind();
      dup.get(stufftowrite);
      LOGGER.log(Level.INFO, "[{0}] \nsending buffer...: \n{1}",
                 new Object[] {getClass(), HexDump.toHex(stufftowrite)});      
    }
  }
}
