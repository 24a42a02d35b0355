/*
 * Receives each named query as its name, its query text and its lock mode.
 */
package com.bralevo.jpa.metadata.reader.api;

import javax.persistence.LockModeType;

public interface NamedQueryMetadataVisitor {

    public void namedQuery(String name, String queryString, LockModeType lockMode);
}
