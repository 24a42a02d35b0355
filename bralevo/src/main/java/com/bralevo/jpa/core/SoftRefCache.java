package com.bralevo.jpa.core;

import com.bralevo.jpa.spi.PersistenceCapable;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * L1 cache using SoftReferences. This will hold references to any objects that are
 * reachable via a SoftReference, purging from the map when the SoftReference is
 * purged from the heap.
 */
public final class SoftRefCache extends RefCacheBase {

    /**
     * Get rid of SoftReferences in map whose PCs have been purged from the heap.
     */
    protected void processQueue() {
        // The map may already hold a newer reference for the same loid. The entry is removed only
        // when the mapped reference is cleared too, so a live replacement survives.
        SoftReferenceWithLongKey ref;
        while ((ref = (SoftReferenceWithLongKey) referenceQueue.poll()) != null) {
            SoftReferenceWithLongKey ref2 = (SoftReferenceWithLongKey) map.get(ref.loid);
            if (ref2 != null && ref2.get() == null) {
                // soft reference exists in the map, but its PC is now gone, so remove from map
                map.remove(ref.loid);
            }
        }
    }

    protected Reference<PersistenceCapable> newReference(long loid, PersistenceCapable pc,
                                                         ReferenceQueue queue) {
        return new SoftReferenceWithLongKey(loid, pc, queue);
    }

    /**
     * SoftReference containing a long key.
     */
    private static class SoftReferenceWithLongKey extends SoftReference<PersistenceCapable> {

        /**
         * The key is kept in the reference itself because the referent is already gone when the
         * reference is polled from the queue.
         */
        public final long loid;

        public SoftReferenceWithLongKey(long loid, PersistenceCapable pc, ReferenceQueue referenceQueue) {
            super(pc, referenceQueue);
            this.loid = loid;
        }
    }
}
