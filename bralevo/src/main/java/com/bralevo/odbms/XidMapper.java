/*
 * Keeps a two-way mapping between XA transaction ids and numeric Bralevo transaction ids in two
 * concurrent maps. addMapping writes both directions, and removeMapping clears both by first
 * finding the numeric id from the Xid side. map answers in either direction, with 0 meaning no
 * mapping when looking up an Xid. Xids are keyed through a wrapper so lookups compare contents
 * rather than object identity.
 */
package com.bralevo.odbms;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.xa.Xid;

/**
 * Maps XIDs to Bralevo transaction ids and back. XIDs are hashed on the
 * first four bytes of their global transaction id and compared exactly.
 */
public class XidMapper {

    /**
     * size() counts this map, so it agrees with the other map only while every change goes through
     * addMapping and removeMapping.
     */
    private ConcurrentHashMap<Long, Xid> mapBralevoTxn2Xid2 = new ConcurrentHashMap<Long, Xid>();
    private ConcurrentHashMap<XidWrapper, Long> mapXid2BralevoTxnValues = new ConcurrentHashMap<XidWrapper, Long>();

    public Xid map(Long bralevoTxnId) {
        return mapBralevoTxn2Xid2.get(bralevoTxnId);
    }

    public long map(Xid xid) {
        if (xid == null) {
            return 0L;
        }
        // A fresh wrapper works as a lookup key because its equality and hash depend only on the
        // Xid's contents.
        Long l = mapXid2BralevoTxnValues.get(new XidWrapper(xid));
        return l == null ? 0L : l;
    }

    public void removeMapping(Xid xid) {
        XidWrapper wrapper = new XidWrapper(xid);
        // The removed numeric id selects the reverse entry to drop; an unknown Xid leaves both
        // maps unchanged.
        Long l = mapXid2BralevoTxnValues.remove(wrapper);
        if (l != null) {
            mapBralevoTxn2Xid2.remove(l);
        }
    }

    public void addMapping(Xid xid, Long bralevoTxnId) {
        mapBralevoTxn2Xid2.put(bralevoTxnId, xid);
        mapXid2BralevoTxnValues.put(new XidWrapper(xid), bralevoTxnId);
    }

    public int size() {
        return mapBralevoTxn2Xid2.size();
    }

    private static class XidWrapper implements Xid {

        public final Xid xid;
        private final int hashCode;

        XidWrapper(Xid xid) {
            this.xid = xid;
            byte[] globalId = xid.getGlobalTransactionId();

            // Hashes at most the first four bytes, e.g. {1,2,3,4} gives 0x01020304; bytes are
            // unmasked, so a negative byte sign-extends over earlier bits. An empty global id
            // fails at index 0.
            int hc = globalId[0];
            for (int i = 1; i < 4 && i < globalId.length; i++) {
                hc <<= 8;
                hc |= globalId[i];
            }
            this.hashCode = hc;
        }

        public String toString() {
            return xid.toString();
        }

        public boolean equals(Object other) {
            // Matches any Xid with the same format id and byte-for-byte equal global id and branch
            // qualifier.
            if (other instanceof Xid) {
                Xid xid2 = (Xid) other;
                return xid.getFormatId() == xid2.getFormatId() && Arrays.equals(xid.getGlobalTransactionId(), xid2.getGlobalTransactionId()) && Arrays.equals(xid.getBranchQualifier(), xid2.getBranchQualifier());
            } else {
                return false;
            }
        }

        public int hashCode() {
            return hashCode;
        }

        public byte[] getBranchQualifier() {
            return xid.getBranchQualifier();
        }

        public int getFormatId() {
            return xid.getFormatId();
        }

        public byte[] getGlobalTransactionId() {
            return xid.getGlobalTransactionId();
        }

    }
}
