package com.bralevo.odbms;

import javax.transaction.xa.Xid;
import java.io.Serializable;

/**
 * Xid of an in-doubt transaction, rebuilt from the bytes the server keeps for it
 * (see {@link XAUtils#fromBytes}).
 */
final class RecoveryXid implements Xid, Serializable {

    private final int _formatId;
    private final byte[] _globalTransactionId;
    private final byte[] _branchQualifier;

    RecoveryXid(int formatId, byte[] globalTransactionId, byte[] branchQualifier) {
        _formatId = formatId;
        _globalTransactionId = globalTransactionId;
        _branchQualifier = branchQualifier;
    }

    public int getFormatId() {
        return _formatId;
    }

    public byte[] getGlobalTransactionId() {
        return _globalTransactionId.clone();
    }

    public byte[] getBranchQualifier() {
        return _branchQualifier.clone();
    }

    public String toString() {
        return XAUtils.toString(this);
    }
}
