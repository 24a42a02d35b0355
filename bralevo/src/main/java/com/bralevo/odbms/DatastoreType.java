package com.bralevo.odbms;

/**
 * Kind of a database created with makedb: a group database (-g) or a personal one (-p).
 */
public enum DatastoreType {
    GROUP,
    PERSONAL
}
