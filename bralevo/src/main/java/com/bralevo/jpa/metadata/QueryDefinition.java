/*
 * Holds a query string with an optional JPA lock mode as an immutable pair, and supplies a
 * Serializer that writes and reads it through MetadataOutput and MetadataInput. Equality compares
 * both fields, while the hash uses only the query string, so two definitions that differ only in
 * lock mode land in the same hash bucket.
 */
package com.bralevo.jpa.metadata;

import java.io.IOException;

import javax.persistence.LockModeType;

public class QueryDefinition {

    public final String queryString;
    public final LockModeType lockMode;

    public QueryDefinition(String queryString, LockModeType lockMode) {
        this.queryString = queryString;
        this.lockMode = lockMode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        QueryDefinition other = (QueryDefinition) obj;
        // queryString must be non-null here, or a NullPointerException is thrown; lock modes are
        // enum constants, so == is enough to compare them.
        return queryString.equals(other.queryString) && lockMode == other.lockMode;
    }

    @Override
    public int hashCode() {
        // This stays consistent with equals because equal objects have equal query strings;
        // lockMode is left out of the hash.
        return queryString.hashCode();
    }

    public static final Serializer<QueryDefinition> serializer = new Serializer<QueryDefinition>() {

        public void serialize(MetadataOutput out, QueryDefinition value) throws IOException {
            out.writeUTF(value.queryString);
            // A presence flag goes before the ordinal so that a null lock mode round-trips, and
            // deserialize must read the fields in this same order.
            out.writeBoolean(value.lockMode != null);
            if (value.lockMode != null) {
                // The ordinal is written as one byte, so the constant with ordinal 2 is written as
                // byte 2 and read back as values()[2]; reading therefore depends on LockModeType
                // keeping its constant order.
                out.writeByte(value.lockMode.ordinal());
            }
        }

        public QueryDefinition deserialize(MetadataInput in) throws IOException {
            String queryString = in.readUTF();
            // The flag is read first, and a byte is consumed only when the flag is true; that byte
            // is then used as an index into LockModeType.values().
            LockModeType lockMode = in.readBoolean() ?
                    LockModeType.values()[in.readByte()] :
                    null;
            return new QueryDefinition(queryString, lockMode);
        }
    };
}
