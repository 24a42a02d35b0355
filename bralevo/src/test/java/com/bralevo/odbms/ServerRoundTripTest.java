/*
 * Drives one DatastoreManagerFactory against a StandInServer through whole client cycles. start()
 * opens the server and a single-database factory before every test; stop() closes the factory
 * before the server. The tests cover schema definition with SchemaEditor, batch writes, reads in a
 * later manager session, a filtered and ordered query, a delete, a stale write, an XML schema
 * dump, and disconnecting one of two databases held by one manager. Each test begins and ends its
 * own transactions.
 */
package com.bralevo.odbms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaModel;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.odbms.query.Expression;
import com.bralevo.odbms.query.Field;
import com.bralevo.odbms.query.Operator;
import com.bralevo.odbms.query.OrderByExpression;
import com.bralevo.odbms.query.SubExpression;
import com.bralevo.odbms.util.DatabaseURLParser;
import com.bralevo.stub.server.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client's round trip through the stand-in server: schema definition, writes, reads in a new
 * session, a query, a delete and a read of a loid that was never written.
 */
public class ServerRoundTripTest {

    /**
     * Replaced before every test by start(); the tests take managers from dmf and close those
     * managers themselves.
     */
    private StandInServer server;
    private DatastoreManagerFactory dmf;

    @Before
    public void start() throws Exception {
        server = new StandInServer(0, "db1");
        final Database db = DatabaseURLParser.parseURL("db1@localhost:" + server.getPort());
        dmf = new DatastoreManagerFactory(new ConnectionInfo(db, "user", "pw"), null);
    }

    @After
    public void stop() throws Exception {
        dmf.close();
        server.close();
    }

    @Test
    public void definesWritesReadsQueriesAndDeletes() {
        DatastoreManager dm = dmf.getDatastoreManager();
        final DatastoreInfo info = dm.getPrimaryDatastoreInfo();
        dm.beginTransaction();
        final SchemaEditor editor = dm.getSchemaEditor();
        final UserSchemaModel model = new UserSchemaModel();
        final UserSchemaClass person = new UserSchemaClass("Person", new UserSchemaClass[0], model, 1);
        final UserSchemaField nameField = person.newField("name", String.class, 7);
        final UserSchemaField ageField = person.newField("age", int.class, 3);
        editor.define(model, true, 0);
        dm.commitTransaction();

        // The datastore fields are looked up once the defining transaction has committed; they are
        // used both to write and to read.
        final DatastoreSchemaField name = nameField.getDatastoreSchemaField(info);
        final DatastoreSchemaField age = ageField.getDatastoreSchemaField(info);
        // The names are out of order so the query's sort is visible: Cid 35, Ann 40, Bob 30, Dan
        // 20.
        final String[] names = {"Cid", "Ann", "Bob", "Dan"};
        final int[] ages = {35, 40, 30, 20};
        final DatastoreObject[] written = new DatastoreObject[names.length];
        dm.beginTransaction();
        for (int i = 0; i < names.length; i++) {
            written[i] = person.newInstance(dm, info);
            written[i].writeObject(name, names[i]);
            written[i].writeObject(age, ages[i]);
            written[i].incrementTimestamp();
        }
        assertNull(dm.groupWriteObjects(written, (short) 4));
        dm.commitTransaction();
        // Closing this manager and taking a new one puts the reads below in a fresh session, so
        // the values must come from the server.
        dm.close();

        dm = dmf.getDatastoreManager();
        dm.beginTransaction();
        final DatastoreObject[] read = new DatastoreObject[written.length];
        for (int i = 0; i < written.length; i++) {
            // Empty objects carrying only the written loids; groupReadObjects fills them, and a
            // null result is asserted as for group writes.
            read[i] = new DatastoreObject(written[i].getLOID(), info);
        }
        assertNull(dm.groupReadObjects(read, DataStoreLockMode.RLOCK, (short) 0, false));
        for (int i = 0; i < read.length; i++) {
            assertEquals(names[i], read[i].readObject(name));
            assertEquals(ages[i], read[i].readObject(age));
        }

        // The filter age > 25 keeps Cid 35, Ann 40 and Bob 30 and drops Dan 20. Ordering by name
        // with the flag false gives Ann, Bob, Cid, that is written[1], written[2] and written[0].
        final DatastoreQuery query = new DatastoreQuery("Person");
        query.setExpression(new Expression(new SubExpression(new Field("age")), Operator.GREATER_THAN,
                new SubExpression(Integer.valueOf(25))));
        query.setOrderByExpression(new OrderByExpression[]{new OrderByExpression(new SubExpression(new Field("name")), false)});
        final Object[] result = dm.executeQuery(query, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);
        // loids() turns each result into a plain long, whatever form it comes in, so it compares
        // with the Long values from loid().
        assertArrayEquals(new Object[]{loid(written[1]), loid(written[2]), loid(written[0])}, loids(result));

        // Dan is deleted through the copy read back; after commit, the read of his loid must fail.
        assertTrue(dm.deleteObject(read[3]));
        dm.commitTransaction();

        dm.beginTransaction();
        assertFalse(dm.readObject(new DatastoreObject(written[3].getLOID(), info), DataStoreLockMode.NOLOCK, (short) 0));
        // A loid taken from getNewLoid but never written must also read back as false rather than
        // raise an error.
        final DatastoreObject neverWritten = new DatastoreObject(dm.getNewLoid(info), info);
        assertFalse(dm.readObject(neverWritten, DataStoreLockMode.NOLOCK, (short) 0));
        dm.commitTransaction();
        dm.close();
    }

    @Test
    public void staleUpdateIsReportedAsFailed() {
        final DatastoreManager dm = dmf.getDatastoreManager();
        final DatastoreInfo info = dm.getPrimaryDatastoreInfo();
        dm.beginTransaction();
        final UserSchemaModel model = new UserSchemaModel();
        final UserSchemaClass item = new UserSchemaClass("Item", new UserSchemaClass[0], model, 1);
        final UserSchemaField countField = item.newField("count", int.class, 3);
        dm.getSchemaEditor().define(model, true, 0);
        final DatastoreObject obj = item.newInstance(dm, info);
        obj.writeObject(countField.getDatastoreSchemaField(info), 1);
        obj.incrementTimestamp();
        assertNull(dm.groupWriteObjects(new DatastoreObject[]{obj}, (short) 4));
        // The object is written as new, then with isNew cleared and the timestamp bumped again,
        // and both writes succeed.
        obj.setIsNew(false);
        obj.incrementTimestamp();
        assertNull(dm.groupWriteObjects(new DatastoreObject[]{obj}, (short) 4));

        // This third write carries no timestamp bump, so it resends the timestamp already stored,
        // and the result names obj's loid as failed.
        final GroupOperationResult stale = dm.groupWriteObjects(new DatastoreObject[]{obj}, (short) 4);
        assertNotNull(stale);
        assertArrayEquals(new long[]{obj.getLOID()}, stale.objects);
        // Rolled back because the transaction holds the failed write.
        dm.rollbackTransaction();
        dm.close();
    }

    /**
     * dumpSchema writes through an autoflushing PrintWriter. The text is parsed as UTF-8 XML,
     * which throws if it is not well-formed, and must hold exactly one class element for the one
     * class defined.
     */
    @Test
    public void dumpedSchemaIsWellFormedXml() throws Exception {
        final DatastoreManager dm = dmf.getDatastoreManager();
        dm.beginTransaction();
        final UserSchemaModel model = new UserSchemaModel();
        new UserSchemaClass("Person", new UserSchemaClass[0], model, 1).newField("name", String.class, 7);
        dm.getSchemaEditor().define(model, true, 0);
        dm.commitTransaction();
        final StringWriter dump = new StringWriter();
        dm.getSchemaEditor().dumpSchema(new PrintWriter(dump, true));
        dm.close();
        assertEquals(1, DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(dump.toString().getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("class").getLength());
    }

    @Test
    public void disconnectKeepsTheChosenPrimaryDatastore() throws Exception {
        // One server holding db1 and db2, so one manager can hold connections to both.
        final StandInServer both = new StandInServer(0, "db1", "db2");
        try {
            final DatastoreManagerImp dm = new DatastoreManagerImp(connectionInfo(both, "db1"), null, null, false);
            final DatastoreInfo first = dm.getPrimaryDatastoreInfo();
            final DatastoreInfo second = dm.connect(connectionInfo(both, "db2"), null);
            // Only db2 takes part in this transaction.
            dm.beginTransaction(second);
            dm.commitTransaction();
            assertNull(dm.getPrimaryConnection_testingOnly());
            // Disconnects through a new DatastoreInfo with first's database, DBID and protocol
            // version, so the manager has to match it by value, not identity. db2 then becomes the
            // primary.
            dm.disconnect(new DatastoreInfo(first.getDatabase(), first.getDBID(), first.getServerProtocolVersion()));
            assertEquals(second, dm.getPrimaryDatastoreInfo());
            // A second disconnect of db1 must throw and leave db2 as the only datastore held.
            try {
                dm.disconnect(first);
                fail();
            } catch (DatastoreException expected) {
                assertArrayEquals(new DatastoreInfo[]{second}, dm.getAllDatastoreInfo());
            }
            dm.close();
        } finally {
            both.close();
        }
    }

    private static ConnectionInfo connectionInfo(StandInServer server, String name) {
        return new ConnectionInfo(DatabaseURLParser.parseURL(name + "@localhost:" + server.getPort()), "user", "pw");
    }

    /**
     * Boxes the loid so it compares with the Long values that loids() produces.
     */
    private static Long loid(DatastoreObject obj) {
        return obj.getLOID();
    }

    /**
     * DatastoreLoid and DatastoreObject results become their long loid values and anything else is
     * kept as it is, so the assertion holds whichever form executeQuery returns.
     */
    private static Object[] loids(Object[] result) {
        final Object[] loids = new Object[result.length];
        for (int i = 0; i < result.length; i++) {
            loids[i] = result[i] instanceof DatastoreLoid ? ((DatastoreLoid) result[i]).value()
                    : result[i] instanceof DatastoreObject ? ((DatastoreObject) result[i]).getLOID() : result[i];
        }
        return loids;
    }
}
