/*
 * Weak-reference flavour of RefCacheBase keyed by loid. Each cached object is held through a
 * reference that also records its loid, so when the garbage collector clears the reference and
 * queues it, processQueue can find the map entry and drop it.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.spi.PersistenceCapable;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public final class WeakRefCache extends RefCacheBase {

    @Override
    protected void processQueue() {
        WeakReferenceWithLongKey ref;
        while ((ref = (WeakReferenceWithLongKey)
                referenceQueue.poll()) != null) {
            // The loid may have been cached again after the old reference was queued, so the entry
            // is removed only if the reference now in the map has also been cleared.
            WeakReferenceWithLongKey ref2 = (WeakReferenceWithLongKey) map.get(ref.loid);
            if (ref2 != null) {
                if (ref2.get() == null) {
                    map.remove(ref.loid);
                }
            }
        }
    }

    @Override
    protected Reference<PersistenceCapable> newReference(long loid, PersistenceCapable pc,
            ReferenceQueue queue) {
        return new WeakReferenceWithLongKey(loid, pc, queue);
    }
    
    /**
     * Carries the loid because a cleared reference no longer yields its object, and the loid is
     * the only way back to its map key.
     */
    private static class WeakReferenceWithLongKey extends
            WeakReference<PersistenceCapable> {

        public final long loid;

        public WeakReferenceWithLongKey(long loid, PersistenceCapable pc,
                ReferenceQueue referenceQueue) {
            super(pc, referenceQueue);
            this.loid = loid;
        }
    }
}
