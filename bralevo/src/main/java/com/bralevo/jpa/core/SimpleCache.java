/*
 * Keeps a second-level cache of L2CacheEntry objects spread over a fixed number of HashMap
 * buckets, each guarded by its own monitor so threads working on different buckets don't contend.
 * An entry with loid L sits in bucket L % numBuckets under key L / numBuckets. Every lookup, put
 * and evict works out both values from the loid, so the pair identifies one loid. Batch put and
 * evict first group their loids by bucket and then lock each touched bucket once, while
 * evict(Class) and evictAll walk the buckets one after another.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.metadata.ClassMetaData;
import com.bralevo.odbms.L2CacheEntry;
import com.bralevo.odbms.model.DatastoreSchemaClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Simple L2 cache implementation.
 */
public class SimpleCache implements BralevoInternalCache {

    /**
     * Bucket i holds only entries whose loid % numBuckets is i, keyed by loid / numBuckets; with 4
     * buckets, loid 10 lands in bucket 2 under key 2 and loid 14 in bucket 2 under key 3.
     */
    final Map<Long, L2CacheEntry>[] buckets;
    private final int numBuckets;
    private final BralevoEntityManagerFactoryImpl factory;

    /**
     * numBuckets must be at least 1, because every lookup divides by it. The factory gives the
     * metadata that evict(Class) maps classes with.
     */
    public SimpleCache(int numBuckets, BralevoEntityManagerFactoryImpl factory) {
        this.numBuckets = numBuckets;
        this.factory = factory;
        // A generic array can't be created directly, so a raw Map array is made and each slot gets
        // its own HashMap before any lookup can reach it.
        buckets = new Map[numBuckets];
        for (int i = 0; i < numBuckets; i++) {
            buckets[i] = new HashMap<Long, L2CacheEntry>();
        }
    }

    /**
     * The class argument is not read. Only a Long primary key can match, so any other key type,
     * including an Integer of the same value, reports false.
     */
    public boolean contains(Class cls_ingnored, Object primaryKey) {
        if (primaryKey instanceof Long) {
            long loid = (Long) primaryKey;
            Map<Long, L2CacheEntry> bucket = buckets[(int) (loid % numBuckets)];
            synchronized (bucket) {
                return bucket.containsKey(loid / numBuckets);
            }
        }
        return false;
    }

    public void evict(Class cls, Object primaryKey) {
        if (primaryKey instanceof Long) {
            long loid = (Long) primaryKey;
            Map<Long, L2CacheEntry> bucket = buckets[(int) (loid % numBuckets)];
            synchronized (bucket) {
                bucket.remove(loid / numBuckets);
            }
        }
    }

    /**
     * Evicts the entries whose schema class is the entity of cls or one of its subclasses. A class
     * that is no entity of the unit evicts nothing.
     */
    public void evict(Class cls) {
        // The class is looked up by qualified name, and the walk below compares schema class
        // names, not Java classes.
        ClassMetaData cmd = factory.getMetaData().getClassByQualifiedName(cls.getName());
        if (cmd == null) {
            return;
        }
        String name = cmd.getUserSchemaClass().getName();
        for (Map<Long, L2CacheEntry> bucket : buckets) {
            synchronized (bucket) {
                for (Iterator<L2CacheEntry> it = bucket.values().iterator(); it.hasNext();) {
                    DatastoreSchemaClass schemaClass = it.next().getSchemaClass();
                    boolean match = schemaClass.getName().equals(name);
                    // match is OR-ed over the whole superclass list rather than stopping at the
                    // first hit, so an entry is dropped if its own name or any ancestor's name
                    // equals the entity's.
                    for (DatastoreSchemaClass superClass : schemaClass.getSuperClasses()) {
                        match |= superClass.getName().equals(name);
                    }
                    if (match) {
                        // Removing through the iterator lets the bucket shrink while it is being
                        // walked, without a ConcurrentModificationException.
                        it.remove();
                    }
                }
            }
        }
    }

    public void evictAll() {
        // Buckets are cleared one at a time, each under its own lock, so a put into a bucket that
        // is already cleared can survive while later buckets are still being cleared.
        for (int i = 0, bucketsLength = buckets.length; i < bucketsLength; i++) {
            Map bucket = buckets[i];
            synchronized (bucket) {
                bucket.clear();
            }
        }
    }

    /**
     * Returns null when the loid is not cached; the bucket lock is held only for the single
     * HashMap lookup.
     */
    public L2CacheEntry get(long loid) {
        Map<Long, L2CacheEntry> bucket = buckets[(int) (loid % numBuckets)];
        synchronized (bucket) {
            return bucket.get(loid / numBuckets);
        }
    }

    public void put(L2CacheEntry[] cacheEntry, long txId) {
        // create a bucket map with batches for each bucket.
        List<L2CacheEntry>[] newBatches = new List[numBuckets];
        for (int i = 0; i < cacheEntry.length; i++) {
            // Entries are first sorted into per-bucket lists, so each bucket lock is taken once
            // per call rather than once per entry; txId is not read here.
            int bucketIdx = (int) (cacheEntry[i].getLoid() % numBuckets);
            if (newBatches[bucketIdx] == null) {
                newBatches[bucketIdx] = new ArrayList<L2CacheEntry>();
            }
            newBatches[bucketIdx].add(cacheEntry[i]);
        }
        for (int i = 0; i < newBatches.length; i++) {
            if (newBatches[i] != null) {
                synchronized (buckets[i]) {
                    for (L2CacheEntry entry : newBatches[i]) {
                        // Replaces any entry already cached for this loid; if the array holds the
                        // same loid twice, the later one wins, since both sit in one list in array
                        // order.
                        buckets[i].put(entry.getLoid() / numBuckets, entry);
                    }
                }
            }
        }
    }

    public void evict(Long[] loids) {
        // create a bucket map with batches for each bucket.
        List<Long>[] evictBatches = new List[numBuckets];
        for (int i = 0; i < loids.length; i++) {
            int bucketIdx = (int) (loids[i] % numBuckets);
            if (evictBatches[bucketIdx] == null) {
                evictBatches[bucketIdx] = new ArrayList<Long>();
            }
            // The in-bucket key is computed here, so the lists already hold divided keys; removing
            // a loid that isn't cached does nothing.
            evictBatches[bucketIdx].add(loids[i] / numBuckets);
        }
        for (int i = 0; i < evictBatches.length; i++) {
            if (evictBatches[i] != null) {
                synchronized (buckets[i]) {
                    for (Long l : evictBatches[i]) {
                        buckets[i].remove(l);
                    }
                }
            }
        }
    }
}
