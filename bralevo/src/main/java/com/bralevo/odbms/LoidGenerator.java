/*
 * Hands out loids from batches reserved on the server. next consumes the current batch and asks a
 * LoidProvider for a fresh batch when the batch is empty or the low 48 bits of the loid are zero.
 * Every state-changing method is synchronized, so one generator can be shared by many connections.
 * referenceCount is maintained by LoidGeneratorFactory, not here.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.NetStatistics;

import java.io.IOException;

public final class LoidGenerator {

    private long loid;
    private int remaining = 0;
    private int loidBatchSize;
    public int referenceCount;

    public LoidGenerator(int loidBatchSize) {
        this.loidBatchSize = loidBatchSize;
    }

    /**
     * For example, after set(100, 3) successive calls return 100, 101 and 102, and the fourth call
     * allocates a new batch. The very first call always allocates because remaining starts at 0.
     */
    public synchronized long next(LoidProvider con, NetStatistics statistics) throws IOException {
        // a new batch is needed when exhausted or when the object id part wraps to zero
        if (remaining == 0 || (loid & 0xffffffffffffL) == 0L) {
            allocate(con, statistics);
        }
        long retval = loid;
        --remaining;
        ++loid;
        return retval;
    }

    /**
     * Returns 0 instead of allocating when the current batch is used up, so callers must treat 0
     * as "no loid available".
     */
    public synchronized long getIfAvailable() throws IOException {
        if (remaining > 0) {
            return next(null, null);
        }
        return 0;
    }

    /**
     * The error check runs before set, so a failed allocation leaves the old loid and remaining
     * untouched and propagates as DatastoreException.
     */
    private void allocate(LoidProvider connection, NetStatistics statistics) throws IOException {
        IRequest request = connection.getUIDNewRequest(loidBatchSize, statistics);
        request.execute();
        PackageHelper.throwIfDatastoreError("LoidGenerator",
                "allocate",
                request,
                connection.getConnectionInfo(),
                connection.getDatastoreInfo());
        set(request.getLOID(), loidBatchSize);
    }

    /**
     * The count may differ from loidBatchSize. That lets a caller install a batch it obtained
     * elsewhere.
     */
    public synchronized void set(long loid, int currentBatchSize) {
        this.loid = loid;
        this.remaining = currentBatchSize;
    }

    /**
     * Only zeroes the count, which forces the next call to next to fetch a new batch.
     */
    public synchronized void clear() {
        remaining = 0;
    }

    public synchronized int getLoidBatchSize() {
        return loidBatchSize;
    }

    public synchronized void setLoidBatchSize(int loidBatchSize) {
        this.loidBatchSize = loidBatchSize;
    }
}
