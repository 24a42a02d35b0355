/*
 * Builds a DatastoreManagerFactory from a Configuration. Pool, idle-time, thread-pool,
 * schema-detection and loid-batch settings go into one ConnectionProperties. Each configured
 * database gets a ConnectionInfo with its credentials, full-text database and session details. The
 * first ConnectionInfo creates the factory, and each remaining one is added with connect, all
 * sharing the same properties.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.Database;
import com.bralevo.jpa.core.config.Configuration;
import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.ConnectionProperties;
import com.bralevo.odbms.DatastoreManagerFactory;

import java.util.ArrayList;

final class SchemaLoaderUtil {

    private SchemaLoaderUtil() {
    }

    static DatastoreManagerFactory createDatastoreManagerFactory(Configuration config) {
        ConnectionProperties conProps = new ConnectionProperties();
        conProps.setMaxActive(config.getConnectionPoolSize());
        conProps.setCorePoolSize(config.getCoreConnectionPoolSize());
        conProps.setIdleTimeout(config.getConnectionIdleTime());
        conProps.setThreadPoolSize(config.getThreadPoolSize());
        conProps.setSuppressSchemaModificationDetection(config.getSuppressSchemaModificationDetection());
        conProps.setDefaultLoidBatchSize(config.getDefaultLoidBatchSize());

        ConnectionInfo[] connectionInfos = createConnectionInfos(config);

        // The schema sync timeout is used only when loose schema mode is enabled; otherwise 0 is
        // passed.
        long schemaSyncTimeout = (config.getLooseSchemaMode().enabled()) ? config.getLooseSchemaSyncTimeout() : 0;
        // At least one database must be configured, because index 0 is read without a check.
        DatastoreManagerFactory dmf = new DatastoreManagerFactory(
                connectionInfos[0], conProps, schemaSyncTimeout);

        // Starts at 1, since the first connection was used to construct the factory.
        for (int i = 1; i < connectionInfos.length; i++) {
            dmf.connect(connectionInfos[i], conProps);
        }
        return dmf;
    }

    private static ConnectionInfo[] createConnectionInfos(Configuration config) {
        ArrayList<ConnectionInfo> conInfos = new ArrayList<ConnectionInfo>();
        Database[] databases = config.getDatabases();
        String[] usernames = config.getUsernames();
        String[] passwords = config.getPasswords();
        Database[] ftsDatabases = config.getFtsDatabases();
        String[] ftsUsernames = config.getFtsUsernames();
        String[] ftsPasswords = config.getFtsPasswords();

        // The credential and full-text arrays are indexed in parallel with databases, so each must
        // have at least as many elements as databases.
        for (int i = 0; i < databases.length; i++) {
            conInfos.add(createConnectionInfo(databases[i], config, usernames[i], passwords[i], ftsDatabases[i]
                    , ftsUsernames[i], ftsPasswords[i]));
        }
        return conInfos.toArray(new ConnectionInfo[conInfos.size()]);
    }

    private static ConnectionInfo createConnectionInfo(Database database, Configuration config,
            String username, String password, Database ftsDatabase, String ftsUsername, String ftsPassword) {
        return new ConnectionInfo(database
                , username
                , password
                , config.getSessionName()
                , ftsDatabase
                , ftsUsername
                , ftsPassword
                , config.getClientPID()
        );
    }

}
