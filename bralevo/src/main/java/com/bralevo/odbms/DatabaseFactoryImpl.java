/*
 * Creates a new DatabaseImpl from the given name, host and port on every call, with no caching.
 */
package com.bralevo.odbms;

/**
 * Standard implementation of {@link DatabaseFactory}.
 */
public class DatabaseFactoryImpl implements DatabaseFactory {

    public Database newDatabaseInstance(String dbname, String dbhost,
            int dbport) {
        return new DatabaseImpl(dbname, dbhost, dbport);
    }

}
