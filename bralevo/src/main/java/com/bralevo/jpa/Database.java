package com.bralevo.jpa;

/**
 * A database as seen by the JPA provider, e.g. in the connection URL or as the target of a
 * query or persist. Implemented by com.bralevo.jpa.core.config.DatabaseImpl.
 */
public interface Database extends com.bralevo.odbms.Database {
}
