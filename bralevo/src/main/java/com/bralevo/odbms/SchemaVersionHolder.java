/*
 * Tracks the schema versions of up to two databases at indices 0 and 1. Their sum serves as the
 * combined version that validate compares against. Checking can be switched off permanently.
 */
package com.bralevo.odbms;

public class SchemaVersionHolder {
    volatile int schemaVersion = 0;
    final int[] schemaVersions = new int[]{0, 0};
    volatile boolean disabled = false;

    public final boolean validate(int expectedVersion) {
        return (expectedVersion == schemaVersion || disabled);
    }

    public final void disableVersionValidation() {
        this.disabled = true;
    }

    /**
     * Zero means unset, so the first version stored is accepted. A later, different version throws
     * SchemaChangeException when validating. For example, versions 3 and 5 give a combined version
     * of 8.
     */
    public final synchronized void setSchemaVersion(int idx, int version, boolean validate) {
        if (!disabled && validate && (schemaVersions[idx] != version) && schemaVersions[idx] != 0) {
            throw new SchemaChangeException("SCHEMA_MODIFICATION_DETECTED");
        }
        schemaVersions[idx] = version;
        this.schemaVersion = (schemaVersions[0] + schemaVersions[1]);
    }
}
