/*
 * Runs two StandInServer instances as a pair holding one database name and checks client work
 * across outages. pair() builds each ConnectionInfo from a primary port and a secondary port with
 * the same credentials. In the first test the secondary is closed for the middle of three
 * transactions and reopened on its old port before the third. names() then reads each server
 * through a factory of its own and compares the sorted names. Fresh servers are made before each
 * test and closed after it.
 */
package com.bralevo.odbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaModel;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.odbms.util.DatabaseURLParser;
import com.bralevo.stub.server.StandInServer;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The fault-tolerant pair on two stand-in servers: work goes on while one is stopped, and when it
 * returns the survivor answers the replication log with OM_REPLICA_SYN_DONE, the client replays
 * its log and both servers hold the same objects.
 */
public class ServerPairTest {

    /**
     * start() recreates both for each test; the first test replaces b when it restarts it, so
     * stop() closes whichever instance is current.
     */
    private StandInServer a, b;

    @Before
    public void start() throws Exception {
        // Both name the database "db", the name pair() puts in both URLs; the port in use is read
        // back with getPort.
        a = new StandInServer(0, "db");
        b = new StandInServer(0, "db");
    }

    @After
    public void stop() throws Exception {
        a.close();
        b.close();
    }

    @Test
    public void workGoesOnWhileOneServerIsStoppedAndIsReplayedWhenItReturns() throws Exception {
        // Each server learns its partner's port before the factory opens the pair.
        a.setPartnerPort(b.getPort());
        b.setPartnerPort(a.getPort());
        final DatastoreManagerFactory dmf = new DatastoreManagerFactory(pair(a.getPort(), b.getPort()), null);
        final DatastoreManager dm = dmf.getDatastoreManager();
        final DatastoreInfo info = dm.getPrimaryDatastoreInfo();
        dm.beginTransaction();
        final UserSchemaModel model = new UserSchemaModel();
        final UserSchemaClass person = new UserSchemaClass("Person", new UserSchemaClass[0], model, 1);
        final UserSchemaField nameField = person.newField("name", String.class, 7);
        dm.getSchemaEditor().define(model, true, 0);
        // The datastore-side handle of the name field is looked up for the primary's info after
        // define has run; write() and the reads use it.
        final DatastoreSchemaField name = nameField.getDatastoreSchemaField(info);
        final DatastoreObject[] first = write(dm, person, name, "Ann", "Bob");
        dm.commitTransaction();

        // The port is kept so b can be restarted on the same port and names() can still reach it
        // at the end.
        final int port = b.getPort();
        b.close();
        // With b down, this transaction must still commit: two writes, a read of an object from
        // the first transaction, and a query that counts all four Person objects.
        dm.beginTransaction();
        write(dm, person, name, "Cid", "Dan");
        // A new, empty object with Ann's loid is filled by readObject, so the name comes from the
        // server rather than from the written copy.
        final DatastoreObject ann = new DatastoreObject(first[0].getLOID(), info);
        assertTrue(dm.readObject(ann, DataStoreLockMode.RLOCK, (short) 0));
        assertEquals("Ann", ann.readObject(name));
        assertEquals(4, dm.executeQuery(new DatastoreQuery("Person"), DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0).length);
        dm.commitTransaction();

        // The restarted b starts out without the middle transaction's objects, yet the final check
        // expects all five names on both servers.
        b = new StandInServer(port, "db");
        b.setPartnerPort(a.getPort());
        dm.beginTransaction();
        write(dm, person, name, "Eve");
        dm.commitTransaction();
        dm.close();
        dmf.close();

        // names() collects into a TreeSet, so the expected text is sorted and has no duplicates,
        // whatever order the query returns.
        final String expected = "[Ann, Bob, Cid, Dan, Eve]";
        assertEquals(expected, names(a.getPort()));
        assertEquals(expected, names(port));
    }

    @Test
    public void pairWhoseServersBothHoldAReplicationLogIsRefused() throws Exception {
        // Created and closed at once, so its port has no server behind it and each live server
        // gets a partner that is down.
        final StandInServer gone = new StandInServer(0, "db");
        gone.close();
        // Each server in turn commits an empty transaction while its partner is unreachable; the
        // check below expects this to leave both holding a replication log.
        for (StandInServer server : new StandInServer[]{a, b}) {
            final DatastoreManagerFactory alone = new DatastoreManagerFactory(pair(server.getPort(), gone.getPort()), null);
            final DatastoreManager dm = alone.getDatastoreManager();
            dm.beginTransaction();
            dm.commitTransaction();
            dm.close();
            alone.close();
        }
        // The constructor itself is expected to throw, before any manager is taken from it.
        try {
            new DatastoreManagerFactory(pair(a.getPort(), b.getPort()), null);
            fail("both servers of the pair hold a replication log");
        } catch (DatastoreException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Network Partition Error"));
        }
    }

    @Test
    public void schemaIsDefinedOnTheSecondaryWhenThePrimaryIsDownAtOpen() throws Exception {
        // The primary's port has no server, so opening, defining the schema and committing must
        // all succeed on a, given as the secondary.
        final StandInServer gone = new StandInServer(0, "db");
        gone.close();
        final DatastoreManagerFactory dmf = new DatastoreManagerFactory(pair(gone.getPort(), a.getPort()), null);
        final DatastoreManager dm = dmf.getDatastoreManager();
        dm.beginTransaction();
        final UserSchemaModel model = new UserSchemaModel();
        new UserSchemaClass("Person", new UserSchemaClass[0], model, 1).newField("name", String.class, 7);
        dm.getSchemaEditor().define(model, true, 0);
        dm.commitTransaction();
        dm.close();
        dmf.close();
    }

    /**
     * Both sides use user "user" and password "pw"; only the ports differ, and database() supplies
     * the database name.
     */
    private static ConnectionInfo pair(int primary, int secondary) {
        return new ConnectionInfo(database(primary), "user", "pw", "pair", database(secondary), "user", "pw", 1);
    }

    private static Database database(int port) {
        return DatabaseURLParser.parseURL("db@localhost:" + port);
    }

    /**
     * Creates one object of cls per name, writes the name, bumps the timestamp and sends the batch
     * in one groupWriteObjects call. The call must return null; a non-null GroupOperationResult
     * would list failed objects. The objects are returned so callers can reuse their loids.
     */
    private static DatastoreObject[] write(DatastoreManager dm, UserSchemaClass cls, DatastoreSchemaField name,
            String... names) {
        final DatastoreObject[] objects = new DatastoreObject[names.length];
        for (int i = 0; i < names.length; i++) {
            objects[i] = cls.newInstance(dm, dm.getPrimaryDatastoreInfo());
            objects[i].writeObject(name, names[i]);
            objects[i].incrementTimestamp();
        }
        assertNull(dm.groupWriteObjects(objects, (short) 4));
        return objects;
    }

    /** The names of all Person objects in the database of one server, read through a factory of its own. */
    private static String names(int port) {
        // A single-server ConnectionInfo, so only the server on this port is read, with no partner
        // to fall back on.
        final DatastoreManagerFactory dmf = new DatastoreManagerFactory(new ConnectionInfo(database(port), "user", "pw"), null);
        final DatastoreManager dm = dmf.getDatastoreManager();
        final DatastoreInfo info = dm.getPrimaryDatastoreInfo();
        dm.beginTransaction();
        // Class and field are found in the schema this server has stored, because this factory
        // never defined them itself.
        final DatastoreSchemaField name = dm.getSchemaEditor().findClass("Person", info).findField("name");
        final Object[] loids = dm.executeQuery(new DatastoreQuery("Person"), DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);
        final TreeSet<Object> names = new TreeSet<Object>();
        for (Object loid : loids) {
            // Query results are DatastoreLoid values; each is turned back into a long and read in
            // full without locks.
            final DatastoreObject obj = new DatastoreObject(((DatastoreLoid) loid).value(), info);
            assertTrue(dm.readObject(obj, DataStoreLockMode.NOLOCK, (short) 0));
            names.add(obj.readString(name));
        }
        dm.commitTransaction();
        dm.close();
        dmf.close();
        return Arrays.toString(names.toArray());
    }
}
