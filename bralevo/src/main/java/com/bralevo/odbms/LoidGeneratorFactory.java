/*
 * Shares one LoidGenerator per distinct combination of primary and secondary database endpoints.
 * Getting a generator increments its reference count, and returning it decrements the count and
 * drops the generator at zero. Each call builds a fresh wrapper key that compares by value, so
 * separate ConnectionInfo objects naming the same databases share a generator. Both methods are
 * synchronized on the factory.
 */
package com.bralevo.odbms;

import java.util.HashMap;
import java.util.Map;

public class LoidGeneratorFactory {

    /**
     * Batch size given to every generator this factory creates. It can later be changed per
     * generator through setLoidBatchSize.
     */
    public static final int DEFAULT_DEFAULT_LOID_BATCH_SIZE = 1024;

    LoidGeneratorFactory() { }
    private Map<ConnectionInfoWrapper, LoidGenerator> cache = new HashMap<ConnectionInfoWrapper, LoidGenerator>();

    /**
     * Callers must pair each call with returnLoidGenerator for the same endpoints, or the
     * generator stays cached indefinitely.
     */
    public synchronized LoidGenerator getLoidGenerator(ConnectionInfo ci) {
        ConnectionInfoWrapper cir = new ConnectionInfoWrapper(ci);
        LoidGenerator gen = cache.get(cir);
        if (gen == null) {
            gen = new LoidGenerator(DEFAULT_DEFAULT_LOID_BATCH_SIZE);
            cache.put(cir, gen);
        }
        gen.referenceCount++;
        return gen;
    }

    /**
     * Unknown endpoints are ignored. Once the count reaches zero the entry is removed, so the next
     * get creates a new generator and any loids left in the old batch are not reused.
     */
    public synchronized void returnLoidGenerator(ConnectionInfo ci) {
        ConnectionInfoWrapper cir = new ConnectionInfoWrapper(ci);
        LoidGenerator gen = cache.get(cir);
        if (gen != null) {
            gen.referenceCount--;
            if (gen.referenceCount == 0) {
                cache.remove(cir);
            }
        }
    }

    /**
     * Value key built from host, port and database name of the primary and, if present, secondary
     * database.
     */
    private static class ConnectionInfoWrapper {
        String primaryHost;
        String primaryDatabase;
        int primaryPort;

        String secondaryHost;
        String secondaryDatabase;
        int secondaryPort;

        ConnectionInfoWrapper(ConnectionInfo ci) {
            primaryHost = ci.getDatabase(true).getHost();
            primaryPort = ci.getDatabase(true).getPort();
            primaryDatabase = ci.getDatabase(true).getName();

            if (ci.getDatabase(false) != null) {
                secondaryHost = ci.getDatabase(false).getHost();
                secondaryPort = ci.getDatabase(false).getPort();
                secondaryDatabase = ci.getDatabase(false).getName();
            } else {
                // The placeholders let equals compare without null checks. They also make every
                // connection without a secondary database match the others on those fields.
                secondaryDatabase = "";
                secondaryHost = "";
                secondaryPort = -1;
            }
        }

        /**
         * Hashes only the primary database name. This agrees with equals because equal keys must
         * have equal primary names.
         */
        public int hashCode() {
            return primaryDatabase.hashCode();
        }

        public boolean equals(Object other) {
            if (other instanceof ConnectionInfoWrapper) {
                ConnectionInfoWrapper o = (ConnectionInfoWrapper) other;
                return primaryDatabase.equals(o.primaryDatabase)
                        && primaryHost.equals(o.primaryHost)
                        && primaryPort == o.primaryPort
                        && secondaryDatabase.equals(o.secondaryDatabase)
                        && secondaryHost.equals(o.secondaryHost)
                        && secondaryPort == o.secondaryPort;
            }
            return false;
        }
    }
}
