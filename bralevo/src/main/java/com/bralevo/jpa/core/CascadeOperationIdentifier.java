package com.bralevo.jpa.core;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out an id for each cascading walk over the object graph, so that an entity reached twice in
 * one walk is visited once.
 */
final class CascadeOperationIdentifier {

    static final int EMPTY_ID = 0;

    private static final AtomicInteger LAST_ID = new AtomicInteger(EMPTY_ID);

    private CascadeOperationIdentifier() {
    }

    /**
     * Never returns EMPTY_ID.
     */
    static int next() {
        int id;
        do {
            id = LAST_ID.incrementAndGet();
        } while (id == EMPTY_ID);
        return id;
    }
}
