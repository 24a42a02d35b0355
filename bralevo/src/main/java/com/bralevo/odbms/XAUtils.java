package com.bralevo.odbms;

import javax.transaction.xa.Xid;

public class XAUtils {

    /**
     * Generate a packed byte array containing the specified xid
     * in a form that can be read back by the {@link #fromBytes} method
     * with an <tt>xidLongLength</tt> of 4.
     */
    public static byte[] toBytes_4(Xid xid) {
        if (xid == null) {
            return null;
        }
        // Layout is three big-endian ints (format id, gtrid length, bqual length) followed by
        // gtrid and then bqual. For example, a 2-byte gtrid and 1-byte bqual give 12 + 2 + 1 = 15
        // bytes.
        byte[] buffer = new byte[12 + xid.getGlobalTransactionId().length + xid.getBranchQualifier().length];

        putInt(buffer, 0, xid.getFormatId());
        putInt(buffer, 4, xid.getGlobalTransactionId().length);
        putInt(buffer, 8, xid.getBranchQualifier().length);
        System.arraycopy(xid.getGlobalTransactionId(), 0, buffer, 12, xid.getGlobalTransactionId().length);
        System.arraycopy(xid.getBranchQualifier(), 0, buffer, 12 + xid.getGlobalTransactionId().length, xid.getBranchQualifier().length);
        return buffer;
    }

    /**
     * Unpack an array of bytes containing the format id, the global txn id
     * and the branch qualifier into an xid. The resulting XID can be used
     * to recover the transaction. Note that the <tt>bralevoTxnId</tt> is
     * ignored.
     */
    public static Xid fromBytes(byte[] bytes, int xidLongLength, long bralevoTxnId) {
        int formatId;
        int globalLength;
        int branchLength;
        if (xidLongLength == 4) {
            formatId = getInt(bytes, 0);
            globalLength = getInt(bytes, 4);
            branchLength = getInt(bytes, 8);
        } else if (xidLongLength == 8) {
            // In the 8-byte layout each header field is a big-endian long, and only its low four
            // bytes are read: offsets 4, 12 and 20.
            formatId = getInt(bytes, 4);
            globalLength = getInt(bytes, 12);
            branchLength = getInt(bytes, 20);
        } else throw new RuntimeException("internal error: xidLongLength passed was: " + xidLongLength);
        byte[] globalId = new byte[globalLength];
        byte[] branchId = new byte[branchLength];

        // Header size: 3 * 4 = 12 or 3 * 8 = 24, where the gtrid bytes begin.
        int offset = xidLongLength * 3;
        System.arraycopy(bytes, offset, globalId, 0, globalLength);
        System.arraycopy(bytes, offset + globalLength, branchId, 0, branchLength);

        return new RecoveryXid(formatId, globalId, branchId);
    }

    public static void putInt(byte[] arr, int offset, int val) {
        // Big-endian: 258 is stored as 00 00 01 02.
        arr[offset + 3] = (byte) (val & 0xFF);
        arr[offset + 2] = (byte) (val >> 8 & 0xFF);
        arr[offset + 1] = (byte) (val >> 16 & 0xFF);
        arr[offset] = (byte) (val >> 24 & 0xFF);
    }

    private static int getInt(byte[] arr, int offset) {
        // The first byte's sign extension lands above bit 31 and is dropped by the int cast. 00 00
        // 01 02 reads back as 258.
        int val = (int) (((long) arr[offset]) << 24);
        val |= ((arr[offset + 1] & 0xFF) << 16);
        val |= ((arr[offset + 2] & 0xFF) << 8);
        val |= (arr[offset + 3] & 0xFF);
        return val;
    }

    public static String toString(Xid xid) {
        StringBuilder sb = new StringBuilder();
        sb.append(xid.getFormatId()).append('-');
        for (byte b : xid.getGlobalTransactionId()) {
            sb.append(b).append('.');
        }
        // Drops the trailing '.'. If the gtrid is empty it removes the '-' instead. With format 1,
        // gtrid {1,2} and bqual {3}, the result is "1-1.2-3".
        sb.deleteCharAt(sb.length() - 1);
        sb.append('-');
        for (byte b : xid.getBranchQualifier()) {
            sb.append(b).append('.');
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
}
