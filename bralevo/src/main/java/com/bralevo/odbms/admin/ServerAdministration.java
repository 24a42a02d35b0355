package com.bralevo.odbms.admin;

import com.bralevo.odbms.ConnectionProperties;
import com.bralevo.odbms.DatastoreErrorCodes;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreType;
import com.bralevo.odbms.admin.operation.CreateDB;
import com.bralevo.odbms.admin.operation.MakeDB;
import com.bralevo.odbms.admin.operation.RemoveDB;
import com.bralevo.odbms.admin.operation.UtilityOperation;
import com.bralevo.odbms.net.RPC_UTILITY;

import java.io.IOException;

/**
 * Runs database utilities (makedb, createdb, removedb, ...) through the server's utility daemon,
 * which listens on the database port.
 */
public class ServerAdministration {

    /**
     * Utility command that only asks whether the database exists: the daemon answers 0, or
     * UT_DB_NOT_FOUND when it does not.
     */
    private static final String DBEXISTS_COMMAND = "dbexists";

    /**
     * @param properties connection properties, may be null. Each utility opens its own short
     *                   connection to the daemon, which takes none of them.
     */
    public ServerAdministration(ConnectionProperties properties) {
    }

    /**
     * Creates the directory of a database (makedb).
     *
     * @throws DatastoreException if the utility fails, e.g. with UT_ER_DBDIR_EXISTS.
     */
    public void makeDB(String database, DatastoreType type, String host, int port,
                       String owner, String password) {
        throwIfError(database, host,
                execute(database, host, port, owner, password, new MakeDB(type, owner, password)));
    }

    /**
     * Creates the volumes of a database whose directory exists (createdb).
     *
     * @throws DatastoreException if the utility fails.
     */
    public void createDB(String database, String host, int port, boolean initDatabase,
                         boolean initLogVolumes, String owner, String password) {
        throwIfError(database, host, execute(database, host, port, owner, password,
                new CreateDB(initDatabase, initLogVolumes, owner, password)));
    }

    /**
     * Removes a database (removedb).
     *
     * @throws DatastoreException if the utility fails.
     */
    public void removeDB(String database, String host, int port, boolean removeDirectoryAndConfig,
                         boolean force, String owner, String password) {
        throwIfError(database, host, execute(database, host, port, owner, password,
                new RemoveDB(removeDirectoryAndConfig, force, owner, password)));
    }

    /**
     * @return true if the database exists on the server, false if the server does not know it.
     * @throws DatastoreException on any other error.
     */
    public boolean checkDBExists(String database, String host, int port) {
        int error = execute(database, host, port, null, null, DBEXISTS_COMMAND);
        if (error == DatastoreErrorCodes.UT_DB_NOT_FOUND.getCode()) {
            return false;
        }
        throwIfError(database, host, error);
        return true;
    }

    /**
     * Sends the operation's command line to the utility daemon.
     *
     * @return the error code of the reply, 0 on success.
     * @throws DatastoreException if the server cannot be reached.
     */
    public int execute(String database, String host, int port, String user, String password,
                       UtilityOperation operation) {
        return execute(database, host, port, user, password, operation.getCommand());
    }

    private int execute(String database, String host, int port, String user, String password,
                        String command) {
        RPC_UTILITY rpc = new RPC_UTILITY(database, host, port, user, password, command);
        try {
            rpc.send();
            return rpc.receive();
        } catch (IOException e) {
            throw new DatastoreException(e, database + "@" + host + ":" + port);
        }
    }

    private static void throwIfError(String database, String host, int error) {
        if (error != 0) {
            throw new DatastoreException(error, "RPC_UTILITY", database + "@" + host, null, null);
        }
    }
}
