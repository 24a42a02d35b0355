/*
 * Identifies a datastore inside a Database by a short dbid, and also carries the server protocol
 * version and a connection index. equals and hashCode depend only on dbid, so two instances with
 * the same dbid but different databases are equal. Changing dbid through setDBID while an instance
 * is a hash key breaks lookups.
 */
package com.bralevo.odbms;

import java.io.Serializable;

/**
 * DatastoreInfo represents unique identifier of the datastore used as part of the
 * DatastoreLoid that identifies the object.  DatastoreInfo also gives access
 * to the Database it belongs to.
 *
 */
public class DatastoreInfo implements Serializable, Cloneable {

    private Database database;
    private short dbid;
    private int serverProtocolVersion;
    /**
     * Stays -1 until setConnectionIndex is called.
     */
    private int connectionIndex = -1;

    public DatastoreInfo(Database database, short dbid,
                         int serverProtocolVersion) {
        this.database = database;
        this.dbid = dbid;
        this.serverProtocolVersion = serverProtocolVersion;
    }

    /**
     * Get this datastore ID.
     */
    public short getDBID() {
        return dbid;
    }

    public void setDBID(short dbid) {
        this.dbid = dbid;
    }

    public Database getDatabase() {
        return database;
    }

    public boolean equals(Object obj) {
        if (obj == this){
            return true;
        }
        if (obj instanceof DatastoreInfo){
            return ((DatastoreInfo)obj).dbid == dbid;
        }
        return false;
    }

    /**
     * With a DatabaseImpl named db on host h and port 5019, and dbid 3, this gives
     * "db@h:5019{dbid=3}"; database must not be null.
     */
    public String toString() {
        return database.toString() + "{dbid=" + dbid + '}';
    }

    public int hashCode() {
        return dbid;
    }

    public int getConnectionIndex() {
        return connectionIndex;
    }

    public void setConnectionIndex(int connectionIndex) {
        this.connectionIndex = connectionIndex;
    }

    public int getServerProtocolVersion() {
        return serverProtocolVersion;
    }

    public void setServerProtocolVersion(int serverProtocolVersion) {
        this.serverProtocolVersion = serverProtocolVersion;
    }
}
