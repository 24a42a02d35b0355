/*
 * Opens a StandInServer and a factory whose connection has no session name, sets a name after
 * beginTransaction, then asks the server for its activity info. The name must appear both on the
 * single connection and on the open transaction.
 */
package com.bralevo.odbms;

import static org.junit.Assert.assertEquals;

import com.bralevo.odbms.info.DBActivityInfo;
import com.bralevo.odbms.util.DatabaseURLParser;
import com.bralevo.stub.server.StandInServer;

import org.junit.Test;

/**
 * The client API on its own: a session name given inside a transaction of a connection opened
 * without one.
 */
public class SessionNameTest {

    @Test
    public void sessionNameSetInsideATransactionReachesTheServer() throws Exception {
        StandInServer server = new StandInServer(0, "db1");
        Database db = DatabaseURLParser.parseURL("db1@localhost:" + server.getPort());
        DatastoreManagerFactory dmf = new DatastoreManagerFactory(new ConnectionInfo(db, "user", "pw"), null);
        try {
            DatastoreManager dm = dmf.getDatastoreManager();
            dm.beginTransaction();
            dm.setSessionName("nightly");
            // Activity is asked for the primary datastore only, with the first three arguments
            // left null.
            DBActivityInfo activity = dm.getActivityInfo(null, null, null, dm.getPrimaryDatastoreInfo());
            assertEquals(1, activity.getNumConnections());
            assertEquals("nightly", activity.getConnectInfo()[0].getSessionName());
            assertEquals("nightly", activity.getTransactionInfo()[0].getSessionName());
            dm.commitTransaction();
            dm.close();
        } finally {
            dmf.close();
            server.close();
        }
    }
}
