/*
 * Immutable record of a cached object: its loid, serialized bytes, schema class and the datastore
 * it came from. The byte array reference is stored as given. toString renders only the loid.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.model.DatastoreSchemaClass;

public class L2CacheEntry {
    private final long loid;
    private final byte[] bytes;
    private final DatastoreSchemaClass schemaClass;
    private final DatastoreInfo datastoreInfo;

    public L2CacheEntry(long loid, byte[] bytes, DatastoreSchemaClass schemaClass, DatastoreInfo datastoreInfo) {
        this.loid = loid;
        this.bytes = bytes;
        this.schemaClass = schemaClass;
        this.datastoreInfo = datastoreInfo;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public DatastoreSchemaClass getSchemaClass() {
        return schemaClass;
    }

    public DatastoreInfo getDatastoreInfo() {
        return datastoreInfo;
    }

    public long getLoid() {
        return loid;
    }

    /**
     * Uses DatastoreLoid.asString so log output shows the loid in its usual text form.
     */
    public String toString() {
        return DatastoreLoid.asString(loid);
    }
}
