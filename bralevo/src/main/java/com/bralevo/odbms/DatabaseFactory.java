package com.bralevo.odbms;

/**
 * Creates {@link Database} instances, e.g. for DatabaseURLParser.
 */
public interface DatabaseFactory {

    /**
     * @return a new database for the given name, host and port.
     */
    Database newDatabaseInstance(String dbname, String dbhost, int dbport);
}
