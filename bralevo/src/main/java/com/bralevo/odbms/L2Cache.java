/*
 * Second-level cache of serialized objects keyed by loid, filled with a commit token and evicted
 * by id.
 */
package com.bralevo.odbms;

public interface L2Cache {
    void put(L2CacheEntry[] entries, long commitToken);

    L2CacheEntry get(long loid);

    void evict(Long[] objects);
}
