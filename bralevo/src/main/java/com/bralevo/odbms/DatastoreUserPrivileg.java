package com.bralevo.odbms;

/**
 * Access right of a database user: read only (-m r) or read and write (-m rw).
 */
public enum DatastoreUserPrivileg {
    READ,
    READ_WRITE
}
