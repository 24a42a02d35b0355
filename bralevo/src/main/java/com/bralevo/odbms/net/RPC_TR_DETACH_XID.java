/*
 * Builds a streamed request that detaches an XA transaction id from a server transaction.
 * initialize writes the header with the caller's flags and transaction id and puts the Xid's bytes
 * in the stream buffer sent after it; complete reads the reply and returns its error code.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.XAUtils;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import javax.transaction.xa.Xid;

public class RPC_TR_DETACH_XID extends StreamedRPC
{

 /**
  * The OBE protocol number for this type of message.
  */
 public static final int TYPE = 24;

 protected RPC_TR_DETACH_XID(SocketChannel sc)
 {
  super(sc);
 }

 public void initialize(long txnId, Xid xid, int flags, NetStatistics statistics)
 {
  initializeRequest(2,
                    (short) 158,
                    false,
                    new int[]{flags, 4},
                    null,
                    txnId);
  byte[] b = XAUtils.toBytes_4(xid);
  // Reuse the stream buffer when it is large enough
  if (_stream != null && _stream.capacity() >= b.length)
   _stream.clear();
  else
   _stream = ByteUtil.allocateDirect(b.length);
  _stream.put(b);
  // Flipping makes the stream's limit the Xid length, so only these bytes are read from its start.
  _stream.flip();
  finalizeRequest(b.length);
 }

 @Override
 public int complete() throws IOException
 {
  initResponse();
  return _error;
 }
}
