/*
 * Carries the outcome of a group operation as arrays of object ids: the objects handled, the ones
 * not found, and the unique index violations. The constructor also builds a set view of the
 * not-found ids for constant-time membership checks.
 */
package com.bralevo.odbms;

import java.util.HashSet;
import java.util.Set;

public final class GroupOperationResult {
    public final long[] objects;
    public final long[] objectsNotFound;
    public final long[] uniqueIndexViolations;
    /**
     * Stays null when objectsNotFound is null. Duplicate ids in the array collapse to one entry.
     */
    public Set<Long> objectsNotFoundAsSet = null;

    GroupOperationResult(long[] objects, long[] objectsNotFound, long[] uniqueIndexViolations) {
        this.objects = objects;
        this.objectsNotFound = objectsNotFound;
        this.uniqueIndexViolations = uniqueIndexViolations;

        if (objectsNotFound != null) {
            objectsNotFoundAsSet = new HashSet<>(objectsNotFound.length);
            for (int i = 0; i < objectsNotFound.length; i++) {
                objectsNotFoundAsSet.add(new Long(objectsNotFound[i]));
            }
        }
    }
}
