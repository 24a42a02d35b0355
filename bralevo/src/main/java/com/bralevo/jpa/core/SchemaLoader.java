/*
 * Loads the schema metadata using the given datastore manager factory; may throw any exception.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.metadata.MetaData;
import com.bralevo.odbms.DatastoreManagerFactory;

public interface SchemaLoader {
    MetaData load(DatastoreManagerFactory dmf) throws Exception;
}
