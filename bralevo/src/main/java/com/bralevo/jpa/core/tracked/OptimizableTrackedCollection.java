package com.bralevo.jpa.core.tracked;

/**
 * Tracked collection that may compare its elements by id to allow optimized operations.
 */
public interface OptimizableTrackedCollection extends TrackedCollection {

    /**
     * True when elements are compared by id, so operations can work on unresolved ids without
     * loading the entities.
     */
    boolean equalsById();
}
