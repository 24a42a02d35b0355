/*
 * Extends DatastoreInfo with a second database, its dbid and its server protocol version,
 * alongside the coordinator database held by the superclass. Equality compares only the host and
 * name of the two databases. The hash uses only the second database's name, which stays consistent
 * with equals because equal instances share that name. Cloning is refused outright.
 */
package com.bralevo.odbms;

public final class FTSDatastoreInfo extends DatastoreInfo {
    private Database database2;
    private short dbid2;
    private int serverProtocolVersion2;

    FTSDatastoreInfo(Database coordinator, short dbid1, int serverProtocolV1, Database database2, short dbid2,
                     int serverProtocolV2) {
        super(coordinator, dbid1, serverProtocolV1);
        this.database2 = database2;
        this.dbid2 = dbid2;
        this.serverProtocolVersion2 = serverProtocolV2;
    }

    /**
     * Requires database2 and its name to be non-null. Two infos with the same second database but
     * different first databases share a hash bucket, and equals then tells them apart.
     */
    public int hashCode() {
        return database2.getName().hashCode();
    }

    /**
     * Dbids and protocol versions are ignored, so infos that differ only in those compare equal.
     */
    public boolean equals(Object o) {
        if (o instanceof FTSDatastoreInfo) {
            FTSDatastoreInfo di = (FTSDatastoreInfo) o;
            return di.getDatabase2().getHost().equals(getDatabase2().getHost())
                    && di.getDatabase2().getName().equals(getDatabase2().getName())
                    && di.getDatabase().getHost().equals(getDatabase().getHost())
                    && di.getDatabase().getName().equals(getDatabase().getName());
        } else {
            return false;
        }
    }

    /**
     * Always throws, so copies of this info cannot be made through cloneMe.
     */
    public Object cloneMe() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public Database getDatabase2() {
        return database2;
    }

    void setDbid2(short dbid2) {
        this.dbid2 = dbid2;
    }

    short getDbid2() {
        return dbid2;
    }

    public int getServerProtocolVersion2() {
        return serverProtocolVersion2;
    }

    public void setServerProtocolVersion2(int serverProtocolVersion2) {
        this.serverProtocolVersion2 = serverProtocolVersion2;
    }
}
