/*
 * Ranks access-type origins, with a lower number being more specific. Ties compare false; for
 * example, ATTRIBUTE beats ENTITY (1 < 2).
 */
package com.bralevo.jpa.metadata;

public enum AccessTypeSource {
    MAPPING_FILE(0),
    ATTRIBUTE(1),
    ENTITY(2),
    UNIT(3),
    INFERRED(4);

    private final int specificity;

    AccessTypeSource(int specificity) {
        this.specificity = specificity;
    }

    public boolean isMoreSpecificThan(AccessTypeSource other) {
        return this.specificity < other.specificity;
    }
}
