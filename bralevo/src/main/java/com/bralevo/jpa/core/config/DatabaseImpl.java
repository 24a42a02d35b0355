package com.bralevo.jpa.core.config;

import com.bralevo.jpa.Database;

/**
 * An implementation of {@link com.bralevo.jpa.Database} built on the ODBMS database implementation.
 */
public class DatabaseImpl extends com.bralevo.odbms.DatabaseImpl implements Database {

    /**
     * Created through ConfigurationParser's factory so that parsed databases can be cast to the
     * JPA Database type.
     */
    public DatabaseImpl(String dbname, String dbhost, int dbport) {
        super(dbname, dbhost, dbport);
    }
}
